/*
 * Mirrors network availability into the service's networkAvailable flag, which EntitlementReceiver
 * checks before acting on airplane mode being turned off. Gaining a network also calls the
 * service's onNetworkAvailable.
 */
package com.eltador.att.entitlement;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

final class NetworkStateCallback extends ConnectivityManager.NetworkCallback
{

    final EntitlementService service;

    NetworkStateCallback(EntitlementService entitlementservice)
    {
        this.service = entitlementservice;
    }

    @Override
    public final void onAvailable(Network network)
    {
        Log.d("EntitlementService", (new StringBuilder("NetworkCallback.onAvailable(), mAutonomousCheck:")).append(service.autonomousCheck).toString());
        // The flag is set before the service is notified, so onNetworkAvailable already sees it as
        // true.
        service.networkAvailable = true;
        EntitlementService.onNetworkAvailable(service);
    }

    @Override
    public final void onLost(Network network)
    {
        Log.d("EntitlementService", "NetworkCallback.onLost()");
        // Losing the network only clears the flag; the service gets no call.
        service.networkAvailable = false;
    }
}
