/*
 * Records a login outcome and wakes any threads waiting on the session's lock. onSuccess stores a
 * success result carrying the token. onFailure stores the given code and error with no token.
 */
package login;

import com.eltador.vzw.optin.parser.TokenLoginClient$ResultCode;

final class CallbackReceiver implements LoginObserver {
    final LoginSession session;
    LoginResult result;

    CallbackReceiver(LoginSession session) {
        this.session = session;
        this.result = null;
    }

    public final void onSuccess(String token) {
        // The result is stored before the lock is taken and notifyAll runs, so a waiter that wakes
        // on the lock finds it already set.
        this.result = new LoginResult(TokenLoginClient$ResultCode.success, token, null);
        synchronized (this.session.lock) {
            this.session.lock.notifyAll();
        }
    }

    public final void onFailure(TokenLoginClient$ResultCode code, Throwable error) {
        this.result = new LoginResult(code, null, error);
        synchronized (this.session.lock) {
            this.session.lock.notifyAll();
        }
    }
}
