/*
 * Default-network callback for VzwOptInService. Each onAvailable starts a fresh token login
 * through establishToken, and onLost only logs.
 */
package com.eltador.vzw.settings.wfc;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

final class VzwNetworkCallback extends ConnectivityManager.NetworkCallback {
    final VzwOptInService service;
    VzwNetworkCallback(VzwOptInService service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        Log.d("VzwOptInService", "NetworkCallback.onAvailable()");
        // Runs on every onAvailable, so each newly available network replaces the service's
        // earlier LoginSession.
        VzwOptInService.establishToken(this.service);
    }

    @Override
    public final void onLost(Network network) {
        Log.d("VzwOptInService", "NetworkCallback.onLost()");
    }
}
