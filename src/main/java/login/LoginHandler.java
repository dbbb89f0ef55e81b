package login;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eltador.vzw.optin.parser.TokenLoginClient$ResultCode;

import java.lang.ref.WeakReference;

final class LoginHandler extends Handler {
    /**
     * Weak reference, so a pending message does not keep the session alive. Messages arriving
     * after it is collected are dropped.
     */
    private final WeakReference sessionRef;

    LoginHandler(Looper looper, LoginSession tokenManager) {
        super(looper);
        this.sessionRef = new WeakReference(tokenManager);
    }

    @Override
    public final void handleMessage(Message message) {
        LoginSession tokenManager = (LoginSession)this.sessionRef.get();
        if(tokenManager == null) {
            return;
        } else {
            // Message 1 means a result is ready. The timeout is cancelled first so it cannot also
            // deliver.
            if(message.what == 1) {
                LoginSession.cancelTimeout(tokenManager);
                LoginSession.deliverResult(tokenManager, LoginSession.queryResult(tokenManager));
            }

            // Message 2 is the timeout. Observing stops so no late result follows.
            if(message.what == 2) {
                LoginSession.stopObserving(tokenManager);
                LoginSession.deliverResult(tokenManager, new LoginResult(TokenLoginClient$ResultCode.timeout, null, null));
            }

        }
    }
}
