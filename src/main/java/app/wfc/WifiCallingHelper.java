/*
 * Wraps a status service for a calling activity. Construction builds the service under a shared
 * lock and, when asked, starts a CheckStatusTask. That task later sets wfcStatus and notifies the
 * listener. Its other use launches a Wi-Fi calling management screen for a result, aimed at a
 * package chosen by PermissionChecker or, failing that, at the caller's own package.
 */
package app.wfc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import app.deviceservice.TelreLorService;

import com.evdaro.ms.smf.internal.util.PermissionChecker;

import provision.WifiCallingStatusListener;

public final class WifiCallingHelper {
    Context context;
    WifiCallingStatusListener listener;
    TelreLorService servicesHelper;
    /**
     * Starts at -3 and is overwritten only by CheckStatusTask, so without checkStatus it stays -3.
     */
    int wfcStatus;

    public WifiCallingHelper(Activity context, WifiCallingStatusListener listener, boolean checkStatus) {
        // status stays unknown until the check task reports
        this.wfcStatus = -3;
        this.context = context;
        this.listener = listener;
        // Construction is serialised with any other code holding the same lock.
        synchronized (TelreLorService.constructionLock) {
            this.servicesHelper = new TelreLorService(context);
        }
        if (checkStatus) {
            // Returns at once; results arrive later through the task's onPostExecute on the main
            // thread.
            new CheckStatusTask(this).execute(new Void[0]);
        }
    }

    /**
     * Static with an explicit helper argument so CheckStatusTask can call it with its owner.
     */
    static void showToast(WifiCallingHelper wifiCallingHelper, int res) {
        Toast.makeText(wifiCallingHelper.context, res, Toast.LENGTH_SHORT).show();
    }

    public final void requestWifiAddrManagement(Activity activity) {
        Log.d("SprintIMSUtil", "requestWifiAddrMangment() mServicesHelper = " + this.servicesHelper);
        // With no service helper, nothing is launched and no error is reported.
        if (this.servicesHelper != null) {
            Intent intent = new Intent("com.evdaro.ms.smf.action.MANAGE_WIFI_CALLING");
            Context connectorContext = this.servicesHelper.getConnector().context;
            String targetPackage = PermissionChecker.findTrustedPackage(connectorContext);
            // A null or empty package result falls back to the calling activity's own package.
            boolean noPackage = targetPackage == null || targetPackage.length() == 0;
            if (noPackage) {
                intent.setPackage(activity.getPackageName());
            } else {
                intent.setPackage(targetPackage);
            }
            try {
                // The result returns to the activity's onActivityResult with request code 100; if
                // no activity matches, the exception is swallowed and nothing happens.
                activity.startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
