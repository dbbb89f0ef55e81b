/*
 * Activity that checks whether the services package can be used and shows an error dialog or
 * closes when it cannot. Otherwise it fetches a push registration token on a background thread.
 * PushNotificationReceiver is registered for the app-internal push action for the activity's whole
 * lifetime, so messages relayed while it exists become notifications.
 */
package com.eltador.att.entitlement.gcm;

import com.evdaro.ms.smf.R;

import compat.VersionCheck;
import playservices.PlayServicesAvailability;
import playservices.PlayServicesUtil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

public class GcmTestbed extends Activity {

    /**
     * PushNotificationReceiver uses this as both the pending-intent request code and the
     * notification id, so each new notification replaces the previous one.
     */
    public static final int DEFAULT_ID = 0;

    /**
     * Looked up in onCreate after setContentView; null until then.
     */
    ProgressBar progressBar; 
    TextView statusText; 
    /**
     * Bound to this activity, registered in onCreate for the push action only and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver pushReceiver = new PushNotificationReceiver(this);

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gcm_testbed);
        progressBar = (ProgressBar)findViewById(R.id.gcm_progress);
        statusText = (TextView)findViewById(R.id.gcm_status);
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.eltador.att.entitlement.gcm.PushNotification");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which matches the
        // package-targeted intent that NotificationListener sends.
        registerReceiver(pushReceiver, intentfilter, RECEIVER_NOT_EXPORTED);
        boolean gcmSupported = false;

        PlayServicesAvailability.getInstance();
        // The code is compared as a raw number below, after the code-1 probe. A final code of 0
        // starts registration; 1, 2, 3 or 9 shows an error dialog; any other final code logs and
        // finishes the activity.
        int result = PlayServicesUtil.isPlayServicesAvailable(this);
        if(result == 18)
        {
            gcmSupported = true;
        } else
        if(result == 1)
        {
            // For code 1, the device decides whether the package is usable. An installer session
            // for it counts as usable. Otherwise the enabled flag of its application info decides,
            // looked up even if the package is uninstalled, and an absent package counts as
            // unusable.
            boolean gmsDisabled = false;
            // Installer sessions are only queried where VersionCheck allows; elsewhere only the
            // application-info check runs.
            if(VersionCheck.supportsPackageInstaller())
            {
                List<PackageInstaller.SessionInfo> sessions = getPackageManager().getPackageInstaller().getAllSessions();
                Iterator<PackageInstaller.SessionInfo> it = sessions.iterator();

                do
                {
                    if(!it.hasNext())
                        break;
                    PackageInstaller.SessionInfo info = it.next();
                    if("com.google.android.gms".equals(info.getAppPackageName()))
                    {
                        gmsDisabled = true;
                        gcmSupported = true;
                        break;
                    }
                } while(true);
            }
            if(!gmsDisabled)
            {
                PackageManager pm = getPackageManager();
                try
                {
                    gcmSupported = pm.getApplicationInfo("com.google.android.gms", PackageManager.MATCH_UNINSTALLED_PACKAGES).enabled;
                }
                catch(android.content.pm.PackageManager.NameNotFoundException e)
                {
                    gcmSupported = false;
                }
            }
        }
        if(gcmSupported)
            result = 18;
        if(result == 0)
        {
            gcmSupported = true;
        } else
        {
            // Status codes for which an error dialog is offered to the user
            if(result == 1 || result == 2 || result == 3 || result == 9)
            {
                // The dialog is given request code 9000, and the activity is not finished here,
                // unlike the unsupported branch.
                PlayServicesAvailability.getErrorDialog(this, result, 9000, null).show();
                gcmSupported = false;
            } else
            {

                Log.d("entitlement-GcmTestbed", "This device is not supported.");
                finish();
                gcmSupported = false;
            }
        }
        // The token lookup runs off the main thread; RegistrationRunnable posts the result back to
        // this activity's UI thread.
        if(gcmSupported)
        {
            (new Thread(new RegistrationRunnable(this))).start();
            return;
        } else
        {
            return;
        }
    }

    @Override
    protected final void onDestroy()
    {
        unregisterReceiver(pushReceiver);
        super.onDestroy();
    }
}
