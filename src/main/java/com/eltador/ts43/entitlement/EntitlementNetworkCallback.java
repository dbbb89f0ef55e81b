/*
 * Watches the default network. When one becomes available it sets the service's network flag to
 * true and notifies every slot from 0 to slotCount − 1. When the network is lost it only clears
 * the flag.
 */
package com.eltador.ts43.entitlement;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

final class EntitlementNetworkCallback extends ConnectivityManager.NetworkCallback {
    final EntitlementService service;

    EntitlementNetworkCallback(EntitlementService service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        Log.d("EntitlementService", "NetworkCallback.onAvailable()");
        // The flag is set before the per-slot loop, so it already reads true while each slot is
        // notified.
        this.service.networkAvailable = true;
        for (int slot = 0; slot < this.service.slotCount; slot++) {
            EntitlementService.onNetworkAvailable(this.service, slot);
        }
    }

    @Override
    public final void onLost(Network network) {
        Log.d("EntitlementService", "NetworkCallback.onLost()");
        this.service.networkAvailable = false;
    }
}
