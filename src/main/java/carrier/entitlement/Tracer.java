package carrier.entitlement;

/**
 * Trace point; tracing is off, so a call does nothing.
 */
public final class Tracer {

    public static void trace() {
    }
}
