/*
 * Handles three broadcasts for the service: a request to start an entitlement check on a slot, a
 * provisioning-pending signal passed to the slot's retry handler, and a push registration token to
 * store. Slot ids come from the SLOT_ID extra and must lie in 0..slotCount-1. Out-of-range or
 * missing ids are logged and dropped.
 */
package com.eltador.ts43.entitlement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

final class EntitlementReceiver extends BroadcastReceiver {
    final EntitlementService service;

    EntitlementReceiver(EntitlementService entitlementService) {
        this.service = entitlementService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("EntitlementService", "onReceive(), action:" + action);
        int slotId;
        if ("com.android.settings.ACTION_ENTITLEMENT_CHECK".equals(action)) {
            // A missing extra yields -1, which the range check below rejects.
            slotId = intent.getIntExtra("SLOT_ID", -1);
            if (slotId < 0 || slotId >= this.service.slotCount) {
                Log.e("EntitlementService", "ACTION_ENTITLEMENT_CHECK, invalid slotId:" + slotId);
            } else {
                EntitlementService.getSlotHandler(this.service, slotId).startEntitlementCheck(true);
            }
        } else if ("com.android.settings.ACTION_PROVISIONING_PENDING".equals(action)) {
            slotId = intent.getIntExtra("SLOT_ID", -1);
            if (slotId < 0 || slotId >= this.service.slotCount) {
                Log.e("EntitlementService", "ACTION_PROVISIONING_PENDING, invalid slotId:" + slotId);
            } else if (this.service.retryHandlers[slotId] != null) {
                this.service.retryHandlers[slotId].onRetryAlarm();
            }
        } else if ("com.eltador.intent.FCM_REG_TOKEN".equals(action)) {
            String fcmToken = intent.getStringExtra("fcm_notif_reg_token");
            String senderId = intent.getStringExtra("fcm_notif_sender_id");
            Log.d("EntitlementService", "com.eltador.intent.FCM_REG_TOKEN, fcmToken : " + (fcmToken != null ? "<hidden>" : null) + " Sender id : " + senderId);
            // The token is stored only when its sender id equals the service's configured one. A
            // null configured id stores nothing.
            if (this.service.getFcmSenderId() != null && this.service.getFcmSenderId().equals(senderId)) {
                // This fcm_notif_reg_token setting is the one
                // EntitlementServerApi.buildGetRequestUrl reads first when adding a push token to
                // the URL.
                Settings.Global.putString(context.getContentResolver(), "fcm_notif_reg_token", fcmToken);
            }
        }
    }
}
