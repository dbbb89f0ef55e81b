/*
 * Counts down retries of an entitlement check driven by an exact alarm. The constructor arms one
 * alarm at once; when it fires, EntitlementReceiver calls onAlarmFired, which spends one retry and
 * starts a check. onAlarmFired does not re-arm, so each further alarm needs another setAlarm call.
 */
package com.eltador.att.entitlement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

final class ProvisioningTimer
{

    final EntitlementService service;
    private final int alarmSec;
    private int timesLeft;

    ProvisioningTimer(EntitlementService entitlementservice, int alarmSec, int times)
    {
        super();
        service = entitlementservice;
        Log.d("EntitlementService", (new StringBuilder("Provisioning(), alarmSec:")).append(alarmSec).append(", times:").append(times).toString());
        this.alarmSec = alarmSec;
        timesLeft = times;
        // Creating a timer schedules its first alarm immediately.
        setAlarm();
    }

    final synchronized void onAlarmFired()
    {
        // With times = 2, the first firing leaves 1 and starts a check, the second leaves 0, and
        // later firings do nothing. Zero or negative times never start a check.
        if (hasRetriesLeft())
        {
            timesLeft = timesLeft - 1;
            EntitlementService.getController(service).startEntitlementCheck();
        }
        return;
    }

    final void setAlarm()
    {
        Log.d("EntitlementService", (new StringBuilder("Provisioning setAlarm(), alarmSec:")).append(alarmSec).append(", times:").append(timesLeft).toString());
        // The intent action and request code 1 stay the same, so with FLAG_UPDATE_CURRENT a new
        // setAlarm replaces a pending provisioning alarm instead of adding a second one.
        PendingIntent pendingintent = PendingIntent.getBroadcast(service.getApplicationContext(), 1, new Intent("com.eltador.att.entitlement.ACTION_PROVISIONING_PENDING"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP is wall-clock time that wakes the device. For example, alarmSec 300
        // fires 300000 ms from now.
        ((AlarmManager) service.getSystemService("alarm")).setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long)(alarmSec * 1000), pendingintent);
    }

    /**
     * Synchronized so the count it reads matches onAlarmFired's decrement.
     */
    final synchronized boolean hasRetriesLeft()
    {
        return timesLeft > 0;
    }
}
