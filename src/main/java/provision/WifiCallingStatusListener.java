package provision;

/**
 * The caller of WifiCallingHelper; the status check reports back to it.
 */
public interface WifiCallingStatusListener {
}
