/*
 * Routes incoming broadcasts to the service's controller: registration-ID updates, push
 * notifications, airplane-mode changes, explicit entitlement-check requests and provisioning
 * alarms. It reads the service's networkAvailable flag, which NetworkStateCallback keeps current.
 * It hands alarms to the timer in the first slot of the service's provisioning array. Nothing
 * happens while entitlement is disabled.
 */
package com.eltador.att.entitlement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import util.LogMessageBuilder;

final class EntitlementReceiver extends BroadcastReceiver
{

    final EntitlementService service;

    EntitlementReceiver(EntitlementService entitlementservice)
    {
        this.service = entitlementservice;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // The check comes before the action is read, so every action, including provisioning
        // alarms, is dropped while entitlement is disabled.
        if (!EntitlementService.isEntitlementEnabled(service))
        {
            Log.d("EntitlementService", "onReceive(), isEntitlementEnabled is false, return directly");
            return;
        }
        String action = intent.getAction();
        EntitlementService.log(LogMessageBuilder.concat("onReceive(), action:", action));
        if ("com.eltador.att.entitlement.gcm.RegistrationIdUpdate".equals(action))
        {
            String regId = intent.getStringExtra("RegId");
            EntitlementService.getController(service).onRegistrationIdUpdated(regId);
        } else
        if ("com.eltador.att.entitlement.gcm.PushNotification".equals(action))
        {
            EntitlementService.getController(service).onPushNotification(intent.getExtras());
        } else
        if ("android.intent.action.AIRPLANE_MODE".equals(action))
        {
            // A missing "state" extra reads as false, which counts as airplane mode off.
            boolean airplaneModeOn = intent.getBooleanExtra("state", false);
            // Acts only when airplane mode was switched off and the network is flagged available;
            // switching it on does nothing here.
            if (service.networkAvailable && !airplaneModeOn)
            {
                EntitlementService.getController(service).onAirplaneModeOff();
            }
        } else
        if ("com.eltador.att.entitlement.ACTION_ENTITLEMENT_CHECK".equals(action))
        {
            EntitlementService.getController(service).startEntitlementCheck();
        } else
        if ("com.eltador.att.entitlement.ACTION_PROVISIONING_PENDING".equals(action))
        {
            // Slot 0 is read and used under the array's monitor. An empty slot means no timer is
            // held, so the alarm is ignored.
            synchronized (service.provisioning)
            {
                ProvisioningTimer provisioningtimer = service.provisioning[0];
                if (provisioningtimer != null)
                {
                    provisioningtimer.onAlarmFired();
                }
            }
        }
    }
}
