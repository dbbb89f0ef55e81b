package errorcode;

/**
 * Holds the error code of the last entitlement check: -1 when a response arrived, otherwise the
 * code of the request failure.
 */
public final class ErrorCodeProvider {

    private static volatile int errorCode = -1;

    public static int getErrorCode() {
        return errorCode;
    }

    public static void setErrorCode(int code) {
        errorCode = code;
    }
}
