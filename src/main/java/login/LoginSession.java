/*
 * Runs a one-shot token request in a fixed order. init creates the main-looper handler and the
 * settings observer; establishToken decides from device features and installed packages whether
 * waiting makes sense; start either reports that verdict at once or registers the observer and
 * arms the timeout. The static helpers let the handler and observer cancel the timeout, read the
 * setting, deliver a LoginResult and unregister the observer.
 */
package login;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.eltador.vzw.optin.parser.TokenLoginClient$ResultCode;

/**
 * Gets a token from the login engine app, which publishes it in a global setting. The session
 * waits for the setting (message 1) or gives up after the timeout (message 2).
 */
public final class LoginSession {
    static final String TOKEN_SETTING = "login_engine_token";
    private static final long TIMEOUT_MS = 30000;
    final Object lock = new Object();
    private final Context context;
    private final LoginObserver receiver;
    private Handler handler;
    private SettingsObserver observer;
    private TokenLoginClient$ResultCode state;

    public LoginSession(Context context, LoginObserver observer) {
        this.context = context;
        // Every result reaches the caller's observer through this ReceiverWrapper, never directly.
        this.receiver = new ReceiverWrapper(this, observer);
    }

    public final void init() {
        // This must run before start, which uses both handler and observer. The main looper makes
        // the timeout message run on the main thread.
        this.handler = new LoginHandler(Looper.getMainLooper(), this);
        this.observer = new SettingsObserver(this, this.handler);
    }

    /**
     * The device must have one of the operator's telephony features and one login engine
     * installed; only then does the session wait on the observer.
     */
    public final void establishToken() {
        PackageManager packageManager = this.context.getPackageManager();
        // The state only rises: it starts at deviceNotCapable, any matching feature lifts it to
        // engineNotInstalled, and any installed engine lifts it to waitingOnObserver. For example,
        // a matching feature with no engine ends as engineNotInstalled.
        this.state = TokenLoginClient$ResultCode.deviceNotCapable;
        for (String feature : KnownPackages.telephonyPackages) {
            if (packageManager.hasSystemFeature(feature)) {
                this.state = TokenLoginClient$ResultCode.engineNotInstalled;
            }
        }
        if (this.state == TokenLoginClient$ResultCode.engineNotInstalled) {
            for (String engine : KnownPackages.ssoPackages) {
                try {
                    // The lookup throws NameNotFoundException for a missing package, which leaves
                    // the state unchanged.
                    packageManager.getPackageInfo(engine, 0);
                    this.state = TokenLoginClient$ResultCode.waitingOnObserver;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        Log.d("LoginSession", "establishToken: " + this.state);
    }

    public final void start() {
        // If establishToken was never called, the state is null and onFailure receives a null
        // code.
        if (this.state != TokenLoginClient$ResultCode.waitingOnObserver) {
            deliverResult(this, new LoginResult(this.state, null, null));
            return;
        }
        this.context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(TOKEN_SETTING), false, this.observer);
        // Message 2 fires after 30000 ms unless cancelTimeout removes it first.
        this.handler.sendEmptyMessageDelayed(2, TIMEOUT_MS);
        // A token the engine already published is taken at once.
        if (Settings.Global.getString(this.context.getContentResolver(), TOKEN_SETTING) != null) {
            this.observer.onChange(false);
        }
    }

    static void cancelTimeout(LoginSession session) {
        // Removing message 2 stops a timeout from firing after a result has already been taken.
        session.handler.removeMessages(2);
    }

    static LoginResult queryResult(LoginSession session) {
        String token = Settings.Global.getString(session.context.getContentResolver(), TOKEN_SETTING);
        // An empty string counts as no token, the same as a missing setting.
        if (token == null || token.isEmpty()) {
            return new LoginResult(TokenLoginClient$ResultCode.failure, null, null);
        }
        return new LoginResult(TokenLoginClient$ResultCode.success, token, null);
    }

    static void deliverResult(LoginSession session, LoginResult result) {
        if (result.getCode() == TokenLoginClient$ResultCode.success) {
            session.receiver.onSuccess(result.getToken());
        } else {
            // The error of the LoginResult is passed on; the results built in this class carry
            // null.
            session.receiver.onFailure(result.getCode(), result.getError());
        }
    }

    static void stopObserving(LoginSession session) {
        session.context.getContentResolver().unregisterContentObserver(session.observer);
    }
}
