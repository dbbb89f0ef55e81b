/*
 * Builds an OAuth2 authorize URL off the main thread and then loads it into the web view of the
 * `OAuthAuthorize` activity that started the task. `doInBackground` reads the server URL and path
 * from the preference store and requires a connected network. On certain CDMA-family mobile
 * connections, when the phone number starts with a fixed prefix, it also requires the keep-alive
 * check to pass. It then appends URL-encoded query parameters read from the activity.
 * `onPostExecute` runs on the main thread: with no URL it finishes the activity with code 104,
 * otherwise it loads the URL.
 */
package com.evdaro.ms.smf.activities

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.internal.util.DeviceIdentity
import com.evdaro.ms.smf.internal.util.PermissionChecker
import app.deviceservice.PreferenceStore
import com.evdaro.ms.smf.internal.util.ConnectivityHelper
import app.http.HttpHelper.getDeviceId

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.HashMap

/**
 * The activity is held only through the weak reference below, which is what this lint suppression
 * relies on.
 */
@SuppressLint("StaticFieldLeak")
internal class OAuthUrlTask constructor(oAuthAuthorize: OAuthAuthorize) : AsyncTask<Void, Void, String?>() {

    /**
     * Lets a finished activity be garbage-collected while the task runs, so both callbacks must
     * re-check for null and bail out.
     */
    private val activityRef: WeakReference<OAuthAuthorize?> = WeakReference(oAuthAuthorize)
    public override fun doInBackground(vararg voids: Void?): String? {
        val activity = activityRef.get()
        if (activity != null) {
            val preferenceStore = PreferenceStore.factory[activity]
            val serverUrl = preferenceStore.serverUrl
            // Waits until no other thread holds the connectivity helper's lock
            synchronized(activity.mConnectivityHelper) {
            }
            val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // With no connected network the method falls through to return null, which
            // `onPostExecute` turns into finishing with 104.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                if (activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    when (activeNetworkInfo.subtype) {
                        // Only these four subtypes get the phone-number check; other mobile
                        // subtypes and non-mobile networks go straight to building the URL.
                        TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B -> {
                            val phoneNumber = DeviceIdentity.getInstance(activity).phoneNumber
                            if (phoneNumber.isNotEmpty() && phoneNumber.startsWith("000000")) {
                                // An unreachable keep-alive endpoint aborts with null before any
                                // URL is built.
                                if (!ConnectivityHelper.isKeepAliveReachable()) {
                                    return null
                                }
                            }
                        }
                    }
                }
                return try {
                    // Each query value is URL-encoded as UTF-8.
                    var url = serverUrl + preferenceStore.quvPath + "/oauth2/authorize?"
                    url += "client_id=" + URLEncoder.encode(activity.clientId, "UTF-8")
                    url += "&redirect_uri=" + URLEncoder.encode(activity.redirectUri, "UTF-8")
                    url += "&response_type=" + URLEncoder.encode(activity.responseType, "UTF-8")
                    url += "&app_identifier=" + URLEncoder.encode(activity.callingPackage, "UTF-8")
                    // Appends the signature hashes of the calling package, from the package
                    // manager, as one encoded value.
                    url += "&fingerprints=" + URLEncoder.encode(PermissionChecker.getSignatureHashes(activity.packageManager, activity.callingPackage), "UTF-8")
                    // The optional `brand` and `appvi` parameters are added only when non-null and
                    // non-empty, so brand "x" adds "&brand=x" and an empty brand adds nothing.
                    if (activity.brand != null && activity.brand!!.isNotEmpty()) {
                        url += "&" + "brand" + "=" + URLEncoder.encode(activity.brand, "UTF-8")
                    }
                    if (activity.trackingId != null && activity.trackingId!!.isNotEmpty()) {
                        url += "&" + "appvi" + "=" + URLEncoder.encode(activity.trackingId, "UTF-8")
                    }
                    url
                } catch (e: UnsupportedEncodingException) {
                    null
                }
            }
        }
        return null
    }

    public override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        val activity = activityRef.get() ?: return
        // Both null and empty strings count as failure.
        if (result == null || result.isEmpty()) {
            OAuthAuthorize.finishActivityWith(activity, 104, null)
        } else {
            val additionalHttpHeaders = HashMap<String?, String?>()
            val deviceId = getDeviceId(activity)
            // The device-id header is sent only when the id is non-empty; otherwise the URL loads
            // with no extra headers.
            if (deviceId.isNotEmpty()) {
                additionalHttpHeaders["X-Sprint-DeviceId"] = deviceId
                activity.mWebView.loadUrl(result, additionalHttpHeaders)
            } else {
                activity.mWebView.loadUrl(result)
            }
        }
    }
}
