// Stand-in for the Google Play services registration token provider (not served).
package registration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Hands out this app's registration token: made once, then kept in the app's preferences.
 */
public final class RegistrationManager {

    private static final RegistrationManager INSTANCE = new RegistrationManager();

    public static RegistrationManager getInstance() {
        return INSTANCE;
    }

    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("registration", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
