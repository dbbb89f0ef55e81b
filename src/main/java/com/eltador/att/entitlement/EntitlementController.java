package com.eltador.att.entitlement;

import android.os.Bundle;
import android.provider.Settings;

import com.eltador.ts43.entitlement.EntitlementHandler;

import errorcode.ErrorCodeProvider;

/**
 * Runs the service's entitlement checks through the TS.43 entitlement handler of the current slot
 * and passes what comes of them to the service's state listeners.
 */
final class EntitlementController implements carrier.entitlement.EntitlementCallback
{

    final EntitlementService service;
    private EntitlementHandler handler;
    private int slotId = -1;

    EntitlementController(EntitlementService entitlementservice)
    {
        service = entitlementservice;
    }

    /**
     * A new handler is made only when the slot changes.
     */
    final synchronized void prepare(int slot)
    {
        if (handler == null || slotId != slot)
        {
            slotId = slot;
            handler = new EntitlementHandler(slot, service, this);
        }
    }

    final void startEntitlementCheck()
    {
        handler.startEntitlementCheck(false);
    }

    final void stopEntitlementCheck()
    {
        handler.stopEntitlementCheck();
    }

    final void updateLocationAndTc()
    {
        handler.updateLocationAndTc();
    }

    final int getState()
    {
        return handler.getState();
    }

    /**
     * Stops the running check and drops the pending provisioning retry.
     */
    final void deactivateService()
    {
        handler.stopEntitlementCheck();
        synchronized (service.provisioning)
        {
            service.provisioning[0] = null;
        }
    }

    final void onAirplaneModeOff()
    {
        handler.startEntitlementCheck(true);
    }

    /**
     * The entitlement request sends this push token to the server.
     */
    final void onRegistrationIdUpdated(String regId)
    {
        Settings.Global.putString(service.getContentResolver(), "fcm_notif_reg_token", regId);
    }

    final void onPushNotification(Bundle bundle)
    {
        service.notifyListeners(new InfoNotifier(bundle));
    }

    /**
     * A refused check with a provisioning timer retries from its alarm while tries are left; after
     * the last one the timer is dropped and listeners hear "failed". Silent checks notify nobody.
     */
    @Override
    public final synchronized void onStateChange(int slot, int state, int expCode, boolean silent)
    {
        EntitlementService.log("onStateChange(), state:" + EntitlementHandler.stateName(state) + ", silence:" + silent);
        ErrorCodeProvider.setErrorCode(expCode);
        boolean failed = false;
        if (state == 0)
        {
            synchronized (service.provisioning)
            {
                ProvisioningTimer provisioningtimer = service.provisioning[0];
                if (provisioningtimer != null)
                {
                    if (provisioningtimer.hasRetriesLeft())
                    {
                        provisioningtimer.setAlarm();
                    } else
                    {
                        service.provisioning[0] = null;
                        failed = true;
                    }
                }
            }
        }
        if (!silent)
        {
            service.notifyListeners(new EntitlementStateNotifier(service.holder, failed, state));
        }
    }

    @Override
    public final void onWebsheetPost(int slot, String url, String postData)
    {
        EntitlementService.log("onWebsheetPost(), url: " + url);
        service.notifyListeners(new ResultNotifier(url, postData));
    }
}
