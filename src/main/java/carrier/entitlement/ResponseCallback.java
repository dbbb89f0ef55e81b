package carrier.entitlement;

/**
 * Marks the object a request hands its response back to.
 */
public interface ResponseCallback {
}
