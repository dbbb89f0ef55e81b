/*
 * Holds one bundle and passes that same bundle as an "info" event for slot 0 to each listener it
 * is called with. It drops any RemoteException silently.
 */
package com.eltador.att.entitlement;

import android.os.Bundle;
import android.os.RemoteException;

import aidl.StateListener;

final class InfoNotifier implements EntitlementCallback
{

    final Bundle bundle;

    InfoNotifier(Bundle bundle1)
    {
        bundle = bundle1;
    }

    @Override
    public final void notifyListener(StateListener statelistener)
    {
        try
        {
            statelistener.onEntitlementEvent(0, "info", bundle);
            return;
        }
        catch (RemoteException e)
        {
            return;
        }
    }
}
