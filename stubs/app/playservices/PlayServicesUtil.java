// Stand-in for the Google Play services availability check (not served).
package playservices;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Answers from the state of the com.google.android.gms package: 0 when it is installed and
 * enabled, 3 when it is disabled, 1 when it is missing.
 */
public final class PlayServicesUtil {

    public static int isPlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return info.enabled ? 0 : 3;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
