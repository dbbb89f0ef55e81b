/*
 * Handles login messages on the given looper for a session that it holds only weakly, so the
 * handler does not keep the session alive. Once the session has been collected, messages are
 * dropped. Message 1 cancels the pending timeout and delivers the result queried from the session.
 * Message 2 stops observing and delivers a timeout result with no token or error.
 */
package login;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eltador.vzw.optin.parser.TokenLoginClient$ResultCode;

import java.lang.ref.WeakReference;

final class LoginHandler extends Handler {
    private final WeakReference sessionRef;

    LoginHandler(Looper looper, LoginSession session) {
        super(looper);
        this.sessionRef = new WeakReference(session);
    }

    @Override
    public final void handleMessage(Message message) {
        LoginSession session = (LoginSession)this.sessionRef.get();
        if(session == null) {
            return;
        } else {
            // SettingsObserver sends what 1 after it sees a change.
            if(message.what == 1) {
                LoginSession.cancelTimeout(session);
                LoginSession.deliverResult(session, LoginSession.queryResult(session));
            }

            if(message.what == 2) {
                LoginSession.stopObserving(session);
                LoginSession.deliverResult(session, new LoginResult(TokenLoginClient$ResultCode.timeout, null, null));
            }

        }
    }
}
