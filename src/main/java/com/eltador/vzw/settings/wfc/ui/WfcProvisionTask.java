/*
 * When run, writes provisioned value 1 for item 28 through the given ImsConfig. An ImsException is
 * logged with its stack trace and not rethrown.
 */
package com.eltador.vzw.settings.wfc.ui;

import android.util.Log;

import com.android.ims.ImsConfig;
import com.android.ims.ImsException;

final class WfcProvisionTask
        implements Runnable {
    final ImsConfig config;

    WfcProvisionTask(ImsConfig imsconfig) {
        config = imsconfig;
    }

    @Override
    public final void run() {
        try {
            // This line is logged before the call, so it appears even when setProvisionedValue
            // throws.
            Log.d("OP12E911AddressActivity", "Set wfc provision success: ");
            config.setProvisionedValue(28, 0x1);
        } catch (ImsException imsexception) {
            Log.e("OP12E911AddressActivity",
                    (new StringBuilder())
                            .append(" VOICE_OVER_WIFI_SETTING_ENABLED provision exception:")
                            .toString());
            imsexception.printStackTrace();
        }
    }
}
