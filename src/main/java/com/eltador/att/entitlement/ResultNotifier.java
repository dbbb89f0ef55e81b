package com.eltador.att.entitlement;

import android.os.RemoteException;

import aidl.StateListener;

/**
 * Passes one web sheet URL and its post data to a listener as an entitlement update.
 */
final class ResultNotifier implements EntitlementCallback
{

    final String url;
    final String postData;

    ResultNotifier(String url, String postData)
    {
        this.url = url;
        this.postData = postData;
    }

    @Override
    public final void notifyListener(StateListener statelistener)
    {
        try
        {
            statelistener.onEntitlementUpdate(0, url, postData);
            return;
        }
        catch (RemoteException e)
        {
            // Remote failures are dropped here and reach no caller.
            return;
        }
    }
}
