/*
 * Keeps a wake-up alarm for one SIM slot that repeats every two days and broadcasts an
 * entitlement-check action carrying the slot id. The Intent is built once in the constructor.
 * setAlarm and cancelAlarm both wrap that same Intent with the same request code, the slot number,
 * so a cancel matches the alarm that setAlarm scheduled.
 */
package com.eltador.ts43.entitlement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

final class EntitlementCheckAlarm {
    final EntitlementService service;
    private final int slot;
    private Intent intent;
    EntitlementCheckAlarm(EntitlementService service, int slot) {
        this.service = service;
        EntitlementService.log(slot, "new EntitlementCheck()");
        this.slot = slot;
        this.intent = new Intent("com.android.settings.ACTION_ENTITLEMENT_CHECK");
        this.intent.putExtra("SLOT_ID", this.slot);
    }

    final void setAlarm() {
        EntitlementService.log(this.slot, "EntitlementCheck, setAlarm()");
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so calling setAlarm again replaces
        // the earlier schedule instead of adding one. The first firing also waits the full
        // 172,800,000 ms (48 × 3,600,000) rather than firing now.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.service.context, this.slot + 0, this.intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // repeats every 48 hours
        ((AlarmManager) this.service.getSystemService("alarm")).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 172800000L, 172800000L, pendingIntent);
    }


    final void cancelAlarm() {
        EntitlementService.log(this.slot, "EntitlementCheck, cancelAlarm()");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.service.context, this.slot + 0, this.intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) this.service.getSystemService("alarm")).cancel(pendingIntent);
    }
}
