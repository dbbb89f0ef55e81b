/*
 * Runs a provisioning exchange with a server over HTTP GET and returns the parsed
 * ProvisioningConfig, or null. authenticate loops in rounds. Each round builds request parameters
 * from the carried bundle: either a stored, unexpired token with the Base64 NAI identity, or an
 * identity packet that starts EAP. It then sends them and parses the XML reply. An EAP-AKA
 * challenge in the reply is answered through deviceIdentity.apduAccessor and sent back in the next
 * round with the server's cookies. A 511 clears the stored token, a 409 drops the friendly device
 * name, and any other reply ends the loop.
 */
package app.deg

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Base64
import app.deviceservice.PreferenceStore
import app.http.HttpRequest
import app.http.HttpResponse
import com.evdaro.ms.smf.internal.util.DeviceIdentity
import com.evdaro.ms.smf.internal.util.EncryptionUtils
import com.evdaro.ms.smf.internal.util.Logger
import java.nio.ByteBuffer

/**
 * Holds the context used for preferences, device identity and connectivity, and the server URL.
 * With a null serverUrl no request is sent and authenticate returns null.
 */
internal class AkaAuthenticator(private val context: Context, private val serverUrl: String?) {

    companion object {
        val FLAG_NONE = 0x00000000
        /**
         * Tag passed to Logger for exceptions caught while building or decoding the challenge
         * payloads.
         */
        val logTag = "SMF_${AkaAuthenticator::class.java.simpleName}"

        /**
         * Returns the config from the first successful reply that carries no EAP-AKA challenge, or
         * null on any failure. retries counts rounds that ask for another request, so at most six
         * requests are sent: after the sixth retry-worthy reply retries reaches 6 and the method
         * returns null. Only paramsBundle and responseHeaders carry state between rounds; every
         * other variable is reset at the top of the loop.
         */
        fun authenticate(authenticator: AkaAuthenticator, seedBundle: Bundle?): ProvisioningConfig? {
            val ctx = authenticator.context
            var paramsBundle: Bundle? = seedBundle
            var responseHeaders: Map<String, List<String>>? = null
            var retries = 0
            do {
                var response: HttpResponse? = null
                var returnConfig: ProvisioningConfig? = null
                var result = false
                var nextParamsBundle: Bundle? = null
                var nextResponseHeaders: Map<String, List<String>>? = null
                val preferenceStore = PreferenceStore.factory[ctx]
                val deviceIdentity = DeviceIdentity.getInstance(ctx)
                val imsi = deviceIdentity.getImsi()
                // An empty IMSI leaves response null, so the round ends in the return null below.
                if (!imsi.isEmpty()) {
                    //
                    // Build the NAI identity and the param bundle.
                    //
                    val imsiIdentity = "0$imsi@nai.epc.mnc120.mcc310.3gppnetwork.org"
                    val bundle = Bundle()
                    // Copies the carried parameters, so the keys added below go only into this
                    // per-round bundle.
                    if (paramsBundle != null && !paramsBundle.isEmpty()) {
                        bundle.putAll(paramsBundle)
                    }
                    //
                    // Ensure the IMSI is set.
                    //
                    if (!bundle.containsKey("EAP_PAYLD")) {
                        //
                        // If token exists and hasn't expired then include token and issued time in
                        // request. Otherwise start EAP flow.
                        //
                        val token = preferenceStore.getValue("deg", "deg_token")
                        // Issued time is compared as epoch milliseconds and the expiry as seconds:
                        // issued 1,000,000 with expires 3600 keeps the token usable until
                        // 4,600,000 ms.
                        val issuedTime = preferenceStore.getTokenIssuedTime()
                        val expiresTime = preferenceStore.getTokenExpiresTime()
                        if (!token.isNullOrEmpty() && System.currentTimeMillis() < (issuedTime + (expiresTime * 1000L))) {
                            bundle.putString("IMSI", Base64.encodeToString(imsiIdentity.toByteArray(), Base64.NO_WRAP))
                            bundle.putString("token", token)
                        } else {
                            // Builds a packet of identity length + 5 bytes in the code,
                            // identifier, length, type layout that EapPacketParser reads: byte 2,
                            // byte 0, a two-byte big-endian total length, byte 1, then the
                            // identity bytes. For example, a 54-byte identity gives a 59-byte
                            // array whose length field is 59.
                            bundle.putString("IMSI_EAP",
                                             if (imsiIdentity.isEmpty()) null
                                             else ByteBuffer.allocate(imsiIdentity.toByteArray().size + 5).run {
                                                 put(2.toByte())
                                                 put(0.toByte())
                                                 putShort(((imsiIdentity.toByteArray().size + 5)
                                                     .toShort()))
                                                 put(1.toByte())
                                                 put(imsiIdentity.toByteArray())
                                                 Base64.encodeToString(this.array(), Base64.NO_WRAP)
                                             })
                        }
                    }
                    //
                    // Authenticate.
                    //
                    val serverUrl = authenticator.serverUrl
                    if (serverUrl != null) {
                        val request = HttpRequest(ctx, serverUrl)
                        request.setMethod("GET")
                        // Every value is read with getString, so only string values become request
                        // parameters.
                        for (key in bundle.keySet()) {
                            request.addParameter(key, bundle.getString(key))
                        }
                        //
                        // Mark the request secure unless the active network is Wi-Fi.
                        //
                        val connectivityManager = ctx.getSystemService(
                            Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                        if (null != connectivityManager) {
                            // Without a connectivity service or an active network no request is
                            // sent, response stays null and authenticate returns null.
                            val activeNetwork: Network? = connectivityManager.activeNetwork
                            if (null != activeNetwork) {
                                val networkCapabilities =
                                        connectivityManager.getNetworkCapabilities(activeNetwork)
                                if (null == networkCapabilities || !networkCapabilities.hasTransport(
                                        NetworkCapabilities.TRANSPORT_WIFI)) {
                                    request.secure = true
                                }
                                // Headers carried from the previous round hold the challenge
                                // reply's cookies. The cookie step below hands on null rather than
                                // an empty map, so this throw is not reached from a retry.
                                if (null != responseHeaders) {
                                    if (responseHeaders.isEmpty()) {
                                        throw IllegalArgumentException(
                                            "Header key and value cannot be empty")
                                    }
                                    // Values are appended to any list the request already holds
                                    // under the same header name instead of replacing it.
                                    for ((key, value) in responseHeaders.entries) {
                                        val headers = request.headers
                                        val hdrs: MutableList<String> =
                                                if (headers.containsKey(key)) headers[key] as MutableList<String>
                                                else ArrayList(value.size)
                                        hdrs.addAll(value)
                                        headers[key] = hdrs
                                    }
                                }
                                response = request.execute()
                            }
                        }
                    }
                    //
                    // If authenticated then process the response.
                    //
                    if (null != response) {
                        //
                        // If authentication was successful then process the response.
                        //
                        if (response.isSuccessful()) {
                            //
                            // First try to get the token from the response.
                            //
                            returnConfig = ProvisioningConfig(ctx)
                            // If the body does not load as XML, response and returnConfig are
                            // cleared and the method returns null.
                            if (returnConfig.loadXml(response.body)) {
                                // getValue returns the token decrypted. The token is stored only
                                // when both token and validity are present, with the current time
                                // in milliseconds as its issued time.
                                val ts = returnConfig.getValue("TOKEN", null, "token")
                                val validity = returnConfig.getValue("TOKEN", null, "validity")
                                if (!ts.isNullOrEmpty() && !validity.isNullOrEmpty()) {
                                    val preferenceStore = PreferenceStore.factory[ctx]
                                    preferenceStore.putValue("deg", "deg_token", ts)
                                    preferenceStore.putValue("deg", "deg_token_issued",
                                                             System.currentTimeMillis().toString())
                                    preferenceStore.putValue("deg", "deg_token_expires", validity
                                    )
                                }
                                //
                                // If an EAP-AKA challenge was returned then answer it.
                                //
                                var challenge = returnConfig.getValue("EAP-AKA", null,
                                                                      "EAP-AKA Challenge")
                                // With no challenge, result stays false and the successful
                                // response falls through to the final else below, which returns
                                // returnConfig.
                                if (null != challenge && !challenge.isEmpty()) {
                                    val clg = Base64.decode(challenge, Base64.NO_WRAP)
                                    EncryptionUtils.toHex(clg)
                                    // A challenge that does not parse leaves packet null and ends
                                    // the method with null.
                                    val packet: AkaPacket? = AkaPacket.PARSER.parse(clg)
                                    if (null != packet) {
                                        var payload: String? = null
                                        try {
                                            // A payload built with true is tried first; if the
                                            // accessor answers null or empty, a payload built with
                                            // false is sent instead. An exception from this first
                                            // buildPayload is logged and ends the method with
                                            // null, while the second call is outside any try.
                                            payload = DegServiceClient.buildPayload(packet, true)
                                        } catch (ex: Exception) {
                                            Logger.log(logTag, ex)
                                        }
                                        if (null != payload && !payload.isEmpty()) {
                                            var chalResp: String? = deviceIdentity.apduAccessor
                                                .authenticate(payload)
                                            if (chalResp.isNullOrEmpty()) {
                                                chalResp = deviceIdentity.apduAccessor
                                                    .authenticate(DegServiceClient.buildPayload(packet, false))
                                            }
                                            payload = null
                                            try {
                                                // decodeResponse turns the accessor's answer into
                                                // the EAP payload for the next round; an exception
                                                // or empty result clears response and ends the
                                                // method with null.
                                                payload = DegServiceClient.decodeResponse(imsiIdentity,
                                                                                          packet,
                                                                                          chalResp)
                                            } catch (ex: Exception) {
                                                Logger.log(logTag, ex)
                                            }
                                            if (null != payload && !payload.isEmpty()) {
                                                //
                                                // Retry with the EAP payload and the cookies of
                                                // this response.
                                                //
                                                nextParamsBundle = Bundle()
                                                if (null != paramsBundle && !paramsBundle.isEmpty()) {
                                                    nextParamsBundle.putAll(paramsBundle)
                                                }
                                                nextParamsBundle.putString("EAP_PAYLD", payload)
                                                val newResponseHeaders = response.headers
                                                var cookies: List<String>? = null
                                                // Set-Cookie values from this reply are sent back
                                                // under the Cookie header on the next request.
                                                if (newResponseHeaders.containsKey("Set-Cookie")) {
                                                    cookies = newResponseHeaders["Set-Cookie"]
                                                }
                                                val cookieHeaders = HashMap<String, List<String>>()
                                                if (null != cookies) {
                                                    cookieHeaders["Cookie"] = cookies
                                                }
                                                result = true
                                                // With no cookie to send back, nothing is carried.
                                                nextResponseHeaders = cookieHeaders.ifEmpty { null }
                                            } else {
                                                response = null
                                                returnConfig = null
                                            }
                                        } else {
                                            response = null
                                            returnConfig = null
                                        }
                                    } else {
                                        response = null
                                        returnConfig = null
                                    }
                                }
                            } else {
                                response = null
                                returnConfig = null
                            }
                        }
                    }
                }
                //
                // Give up if no response was received.
                //
                val finalResponse = response ?: return null
                if (result) {
                    // Answering a challenge counts against the same limit as the 511 and 409
                    // retries.
                    retries++
                    paramsBundle = nextParamsBundle
                    responseHeaders = nextResponseHeaders
                } else if (finalResponse.statusCode == 511) {
                    //
                    // Network authentication required: drop the stored token and retry.
                    //
                    val preferenceStore = PreferenceStore.factory[ctx]
                    preferenceStore.putValue("deg", "deg_token", "")
                    preferenceStore.putValue("deg", "deg_token_issued", "")
                    preferenceStore.putValue("deg", "deg_token_expires", "")
                    retries++
                } else if (finalResponse.statusCode == 409) {
                    // On the first round paramsBundle is the caller's seedBundle, so the key is
                    // removed from the caller's own bundle. Later rounds remove it from the copy
                    // made after a challenge.
                    paramsBundle?.remove("friendly_device_name")
                    retries++
                } else {
                    //
                    // Stop here and return the config if successful.
                    //
                    return if (finalResponse.isSuccessful()) returnConfig else null
                }
            } while (retries <= 5)
            // Reached only when the retry limit runs out.
            return null
        }
    }
}
