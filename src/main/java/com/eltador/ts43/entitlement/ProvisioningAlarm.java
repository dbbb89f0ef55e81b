/*
 * Runs a limited number of exact, one-shot retry alarms for one SIM slot. The constructor stores
 * the delay, the retry budget and the silence flag, then schedules the first alarm straight away.
 * When the broadcast is handled, onRetryAlarm spends one retry and starts a slot entitlement check
 * with the stored silence flag. The alarm does not re-arm itself, so each further retry needs
 * another setAlarm call.
 */
package com.eltador.ts43.entitlement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

final class ProvisioningAlarm {
    final EntitlementService service;
    private final int slot;
    private final int alarmSec;
    private int times;
    private boolean silence;
    private Intent intent;
    ProvisioningAlarm(EntitlementService service, int slot, int alarmSec, int times, boolean silence) {
        this.service = service;
        EntitlementService.log(slot, "new Provisioning(), alarmSec:" + alarmSec + ", times:" + times + ", silence:" + silence);
        this.slot = slot;
        this.alarmSec = alarmSec;
        this.times = times;
        this.silence = silence;
        this.intent = new Intent("com.android.settings.ACTION_PROVISIONING_PENDING");
        this.intent.putExtra("SLOT_ID", this.slot);
        // Because scheduling happens in the constructor, creating the object is enough to start
        // the countdown, and in this class only cancelAlarm stops it.
        this.setAlarm();
    }

    final void setAlarm() {
        EntitlementService.log(this.slot, "Provisioning setAlarm(), alarmSec:" + this.alarmSec + ", times:" + this.times);
        // Request code slot + 2 differs from the slot + 0 used by the entitlement-check alarm.
        // setExact fires once, alarmSec seconds from now, so 300 becomes 300,000 ms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.service.context, this.slot + 2, this.intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) this.service.getSystemService("alarm"))
                .setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (this.alarmSec * 1000), pendingIntent);
    }

    final void cancelAlarm() {
        EntitlementService.log(this.slot, "Provisioning, cancelAlarm()");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.service.context, this.slot + 2, this.intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) this.service.getSystemService("alarm")).cancel(pendingIntent);
    }

    final synchronized boolean hasRetriesLeft() {
        return this.times > 0;
    }

    /**
     * Synchronized like hasRetriesLeft, so the check and the decrement happen together. With times
     * 3, three calls start checks and later calls return doing nothing. With times 0, no call
     * starts a check.
     */
    final synchronized void onRetryAlarm() {
        if (!this.hasRetriesLeft()) {
            return;
        }
        --this.times;
        EntitlementService.getSlotHandler(this.service, this.slot).startEntitlementCheck(this.silence);
    }
}
