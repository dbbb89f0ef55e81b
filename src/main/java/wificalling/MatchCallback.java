package wificalling;

/**
 * Registered with TelrelorSaveService by an activity; told when a save the activity asked for is done.
 */
public interface MatchCallback {
    void onMatched();
}
