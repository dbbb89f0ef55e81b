/*
 * Reports one entitlement state to a listener as an event for slot 0. When the failed flag is set,
 * it sends the text "failed" instead of the state. A RemoteException from the listener is dropped
 * without logging.
 */
package com.eltador.att.entitlement;

import android.os.RemoteException;

import aidl.StateListener;

final class EntitlementStateNotifier implements EntitlementCallback
{

    final ServiceHolder holder;
    final boolean failed;
    final int state;

    EntitlementStateNotifier(ServiceHolder entitlementholder, boolean failed, int state)
    {
        holder = entitlementholder;
        this.failed = failed;
        this.state = state;
    }

    @Override
    public final void notifyListener(StateListener statelistener)
    {
        try
        {
            // When failed is true the stored state value is ignored.
            if (failed)
            {
                statelistener.onEntitlementEvent(0, "failed", null);
            } else
            {
                // Sends the service's text for the given state.
                statelistener.onEntitlementEvent(0, EntitlementService.stateToString(holder.service, state), null);
            }
            return;
        }
        catch (RemoteException e)
        {
            return;
        }
    }
}
