/*
 * Sets IMS provisioned config item 28 to 0 when run, and logs and prints the stack trace if the
 * IMS layer throws ImsException. VzwOptInService hands it to QueuedWork instead of running it
 * inline.
 */
package com.eltador.vzw.settings.wfc;

import android.util.Log;

import com.android.ims.ImsConfig;
import com.android.ims.ImsException;

final class ProvisioningRunnable implements Runnable {
    final ImsConfig config;
    ProvisioningRunnable(ImsConfig config) {
        this.config = config;
    }

   @Override
    public final void run() {
        try {
            // item 28: TelreLor setting enabled
            this.config.setProvisionedValue(28, 0);
        }
        catch (ImsException e) {
            Log.e("VzwOptInService", " VOICE_OVER_WIFI_SETTING_ENABLED provision exception:");
            e.printStackTrace();
        }
    }
}
