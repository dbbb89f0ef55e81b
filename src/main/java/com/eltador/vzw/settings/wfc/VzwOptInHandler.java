/*
 * Runs on the service's background looper. It takes the Intent that onStartCommand placed in each
 * message's obj and passes it to handleSimStateChange, skipping messages whose obj is null.
 */
package com.eltador.vzw.settings.wfc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class VzwOptInHandler extends Handler {

    final VzwOptInService service;

    public VzwOptInHandler(VzwOptInService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        Intent intent = (Intent) msg.obj;
        if (intent != null) {
            Log.d("VzwOptInService", "handleMessage," + "handleSimStateChange");
            VzwOptInService.handleSimStateChange(this.service, intent);
        }
    }
}
