package com.eltador.att.entitlement;

import android.os.RemoteException;

import aidl.StateListener;

/**
 * Passes one key and value pair to a listener as an entitlement update.
 */
final class ResultNotifier implements EntitlementCallback
{

    final String key;
    final String value;

    ResultNotifier(String s, String s1)
    {
        key = s;
        value = s1;
    }

    @Override
    public final void notifyListener(StateListener statelistener)
    {
        try
        {
            statelistener.onEntitlementUpdate(0, key, value);
            return;
        }
        catch (RemoteException e)
        {
            // Remote failures are dropped here and reach no caller.
            return;
        }
    }
}
