/*
 * Forwards success and failure callbacks unchanged to an observer supplied by the client. A null
 * observer is rejected at construction with IllegalArgumentException, so the forwarding methods
 * never call through a null reference.
 */
package login;

final class ReceiverWrapper implements LoginObserver {
    private final LoginObserver receiver;
    final LoginSession session;

    ReceiverWrapper(LoginSession session, LoginObserver observer) {
        this.session = session;
        if (observer != null) {
            this.receiver = observer;
        } else {
            throw new IllegalArgumentException("client receiver cannot be null");
        }
    }

    public final void onSuccess(String token) {
        this.receiver.onSuccess(token);
    }

    public final void onFailure(com.eltador.vzw.optin.parser.TokenLoginClient$ResultCode code, Throwable error) {
        this.receiver.onFailure(code, error);
    }
}
