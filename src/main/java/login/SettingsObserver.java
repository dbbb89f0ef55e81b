/*
 * Watches content changes on behalf of a session. On a change it stops the session's observing and
 * then posts message 1 to the handler, which LoginHandler handles by cancelling the timeout and
 * delivering the queried result.
 */
package login;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

final class SettingsObserver extends ContentObserver {
    private final Handler handler;
    final LoginSession session;

    SettingsObserver(LoginSession session, Handler handler) {
        super(handler);
        this.session = session;
        this.handler = handler;
    }

    @Override
    public final void onChange(boolean selfChange) {
        LoginSession.stopObserving(this.session);
        if(this.handler != null) {
            Message message = this.handler.obtainMessage(1);
            this.handler.sendMessage(message);
        }
    }
}
