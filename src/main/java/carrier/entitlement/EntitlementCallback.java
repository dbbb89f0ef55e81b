package carrier.entitlement;

/**
 * Receives the entitlement state changes and websheet requests of a slot's handler.
 */
public interface EntitlementCallback {

    void onStateChange(int slotId, int state, int expCode, boolean silent);

    void onWebsheetPost(int slotId, String url, String postData);
}
