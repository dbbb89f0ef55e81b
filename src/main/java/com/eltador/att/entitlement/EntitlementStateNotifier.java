package com.eltador.att.entitlement;

import android.os.RemoteException;

import aidl.StateListener;

/**
 * Sends one entitlement state event to a listener, with event code 0 and no extras.
 */
final class EntitlementStateNotifier implements EntitlementCallback
{

    final ServiceHolder holder;
    final boolean success;
    final int slotId;

    EntitlementStateNotifier(ServiceHolder entitlementholder, boolean flag, int i)
    {
        holder = entitlementholder;
        success = flag;
        slotId = i;
    }

    @Override
    public final void notifyListener(StateListener statelistener)
    {
        try
        {
            if (success)
            {
                statelistener.onEntitlementEvent(0, "failed", null);
            } else
            {
                // Sends the service's text for the given slot.
                statelistener.onEntitlementEvent(0, EntitlementService.stateToString(holder.service, slotId), null);
            }
            return;
        }
        catch (RemoteException e)
        {
            // A RemoteException from this listener is dropped, and the caller sees no error.
            return;
        }
    }
}
