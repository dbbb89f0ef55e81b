/*
 * Receives network events for the cellular request made in ConnectivityHelper.ensureNetwork and
 * passes the granted network to the thread waiting there. onAvailable stores it in the helper's
 * activeNetwork and onLost clears it. Both work under the helper's static lock and call notifyAll,
 * so a thread blocked in lock.wait wakes at once instead of waiting out its timeout.
 */
package com.evdaro.ms.smf.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    final ConnectivityHelper helper;

    ConnectivityCallback(ConnectivityHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onAvailable(Network network) {
        network.toString();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) helper.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null) {
                networkInfo.getTypeName();
                networkInfo.getSubtypeName();
            }
        }
        // If this runs before ensureNetwork starts waiting, the non-null field makes it skip the
        // wait.
        synchronized (ConnectivityHelper.lock) {
            helper.activeNetwork = network;
            ConnectivityHelper.lock.notifyAll();
        }
    }

    @Override
    public final void onLosing(Network network, int maxMsToLive) {
        network.toString();
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        network.toString();
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        network.toString();
    }

    @Override
    public final void onLost(Network network) {
        network.toString();
        synchronized (ConnectivityHelper.lock) {
            helper.activeNetwork = null;
            // Zeroing the count lets a later releaseNetwork unregister this callback at once.
            helper.requestCount = 0;
            ConnectivityHelper.lock.notifyAll();
        }
    }
}
