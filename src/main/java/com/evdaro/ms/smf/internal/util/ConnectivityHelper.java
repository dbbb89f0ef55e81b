package com.evdaro.ms.smf.internal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Process-wide singleton that requests a cellular FOTA network, counts its users and opens HTTP
 * connections over it.
 */
public final class ConnectivityHelper {
    private static final String[] checkUrls = new String[] {
            "https://clients3.google.com/generate_204",
            "https://clients1.google.com/generate_204"
    };

    private static ConnectivityHelper instance;
    private static final String logTag = "SMF_" + ConnectivityHelper.class.getSimpleName();
    static final Object lock = new Object();
    Network activeNetwork;
    public final Context context;
    int requestCount = 0;
    private final ConnectivityCallback networkCallback;

    private ConnectivityHelper(Context context) {
        this.context = context.getApplicationContext();
        this.networkCallback = new ConnectivityCallback(this);
    }

    /**
     * Only the application context is kept, and only the first call's context is used.
     */
    public static synchronized ConnectivityHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectivityHelper(context.getApplicationContext());
        }

        return instance;
    }

    public static boolean isKeepAliveReachable() {
        int responseCode;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://deviceservices.provider.example/keepalive.html").openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            responseCode = connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            Logger.log(logTag, e);
            responseCode = 500;
        }
        // Redirects are not followed, so any status up to 300 counts as reachable. A status of 301
        // or more fails, and so does any exception, which is mapped to 500.
        return responseCode <= 300;
    }

    /**
     * Only a 204 counts. With redirects off, a 200 page or a redirect from a captive portal is not
     * taken as Internet access.
     */
    public static boolean hasInternetAccess() {
        for (String urlValue : checkUrls) {
            int responseCode;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urlValue).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "Android");
                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(3000);
                responseCode = connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                // Stop probing after the first failed connection
                break;
            }
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return true;
            }
        }

        return false;
    }

    /**
     * With useMobileNetwork and an active network, the connection goes over that network.
     * Otherwise it uses the default route. Provisioning hosts are sent through an HTTP proxy on
     * port 80.
     */
    @TargetApi(23)
    public synchronized HttpURLConnection openConnection(String urlValue, boolean useMobileNetwork) throws IOException {
        // Normalize the provisioning host name
        if (urlValue.contains("dsa.nsc.example")) {
            urlValue = urlValue.replace("dsa.nsc.example", "dsa.provisioning.example");
        }

        Proxy proxy = null;
        // Read once: onLost clears the field under another lock
        Network network = this.activeNetwork;

        if (urlValue.contains("dsa.provisioning.example") || urlValue.contains("dsa.nsc.example")) {
            if (urlValue.contains("dsa.provisioning.example")) {
                // Route through port 80 of the OMA proxy host
                if (!useMobileNetwork || network == null) {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("oma.provisioning.example", 80));
                } else {
                    // Resolve the proxy host over the requested network
                    InetAddress address = network.getByName("oma.provisioning.example");

                    // A null address leaves proxy unset, so the connection below falls through to
                    // the APN check.
                    if (address != null) {
                        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address.getHostAddress(), 80));
                    }
                }
            } else {
                // Route through port 80 of the NSC proxy host
                if (!useMobileNetwork || network == null) {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("dsa.nsc.example", 80));
                } else {
                    // Resolve the proxy host over the requested network
                    InetAddress address = network.getByName("dsa.nsc.example");

                    if (address != null) {
                        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address.getHostAddress(), 80));
                    }
                }
            }
        }

        URL url = new URL(urlValue);
        if (!useMobileNetwork || network == null) {
            if (proxy != null) {
                return (HttpURLConnection) url.openConnection(proxy);
            } else {
                return (HttpURLConnection) url.openConnection();
            }
        } else {
            if (proxy != null) {
                return (HttpURLConnection) network.openConnection(url, proxy);
            } else if (ApnUtils.getCurrentApn(this.context) != null) {
                return (HttpURLConnection) network.openConnection(url, Proxy.NO_PROXY);
            } else {
                return (HttpURLConnection) network.openConnection(url);
            }
        }
    }

    /**
     * Checks if a usable network connection has been previously established via ensureNetwork call and returned true
     * @return True if network is available, false if no network or not yet requested
     */
    public final boolean hasActiveNetwork() {
        boolean result = false;

        synchronized (this) {
            if (this.activeNetwork != null) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Ensures that a working cellular or other data connetion is available to route
     * Note this call will block the current thread to wait for connectedness/net access verification!
     * @return True if the connection is available, false if not
     */
    @SuppressLint({"InlinedApi"})
    public final synchronized boolean ensureNetwork() {
        ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) return false;

        // Every call is counted, including calls answered by an existing network. Each true result
        // must be matched by one releaseNetwork.
        this.requestCount++;

        // First check existing calls
        if (hasActiveNetwork()) return true;

        boolean result = false;

        try {
            // A connected Wi-Fi network with Internet access is used as is
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // The Wi-Fi path returns without requesting a network and leaves activeNetwork null.
            // openConnection then uses the default route.
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected() && ConnectivityHelper.hasInternetAccess()) {
                result = true;
                return result;
            }

            // Asks for a cellular network with the FOTA capability; onAvailable stores it in
            // activeNetwork.
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_FOTA)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            if (networkInfo != null) {
                networkInfo.isConnected();
            }

            // The callback stays registered until releaseNetwork brings the count down to zero.
            // One still registered after onLost or a fallback success is taken back first, as it
            // cannot be registered twice.
            try {
                manager.unregisterNetworkCallback(this.networkCallback);
            } catch (Exception ignored) {}
            manager.requestNetwork(networkRequest, this.networkCallback);

            synchronized (lock) {
                // Wait for up to 62 seconds for the callback, unless it has already come
                if (this.activeNetwork == null) lock.wait(62000L);
            }

            // Check if interface available...
            if (this.activeNetwork != null) {
                result = true;
            } else {
                // Otherwise accept the active network if it is connected, not roaming and reaches the Internet
                networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected() && !networkInfo.isRoaming() && ConnectivityHelper.hasInternetAccess()) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Logger.log(logTag, e);
        } finally {
            // A failed call undoes its own increment. releaseNetwork then sees zero and does not
            // decrement again; it clears activeNetwork and unregisters the callback.
            if (!result) {
                // Decrement counter inside finally to ensure it happens,
                // since it may exit inside try before completion in some cases
                if (--this.requestCount == 0) {
                    releaseNetwork();
                }
            }
        }

        return result;
    }

    /**
     * Always call this after you are finished operating on the cellular network connection
     * Note this method uses a counter, so it must be called the same number of times the ensureNetwork receives positive check response
     * Otherwise it will never release the request
     */
    public final synchronized void releaseNetwork() {
        // The count never goes below zero. Extra calls leave it at zero and repeat the teardown.
        if (this.requestCount > 0) {
            this.requestCount--;
        }

        if (this.requestCount > 0) {
            return;
        }

        // The last user clears the network. Errors from unregistering, such as for a callback that
        // was never registered, are ignored.
        this.activeNetwork = null;

        try {
            ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (manager == null) return;

            manager.unregisterNetworkCallback(this.networkCallback);
        } catch (Exception ignored) {}
    }
}
