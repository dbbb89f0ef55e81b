/*
 * Holds the parts of one HTTP request, namely URL, method, query parameters, headers and body, and
 * sends it through a connection opened by ConnectivityHelper. It returns an HttpResponse built by
 * HttpHelper.readResponse, or null. The constructor rejects empty or non-HTTP(S) URLs and seeds
 * the User-Agent header and, when one is available, a device-id header. Callers then set the
 * method, parameters, headers and body, and call execute last, since it reads all of them at that
 * moment. With secure set, execute asks the helper for a network before sending and releases it
 * afterward.
 */
package app.http

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.util.Base64
import android.webkit.URLUtil
import com.evdaro.ms.smf.internal.util.ConnectivityHelper
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

class HttpRequest(private val context: Context, var url: String) {

    @JvmField
    var method: String = "GET"
    /**
     * Private, so it can only be set through setBody, which keeps the Content-MD5 header in step
     * with it.
     */
    private var body: String = ""
    @JvmField
    var secure: Boolean = false
    /**
     * addParameter stores the keys and values already URL-encoded. A HashMap has no fixed order,
     * so the order of parameters in the query string is not guaranteed.
     */
    @JvmField
    val queryParams: HashMap<String, String> = HashMap()
    /**
     * Maps each header name to its values in insertion order, and a name with several values is
     * sent once per value.
     */
    @JvmField
    val headers: MutableMap<String, MutableList<String>> = LinkedHashMap()

    init {
        if (url.isEmpty()) throw IllegalArgumentException("URL cannot be empty")
        if (!(URLUtil.isValidUrl(url) && (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)))) {
            throw IllegalArgumentException("Illegal URL")
        }
        putHeader("User-Agent", USER_AGENT, false)
        val deviceId = HttpHelper.getDeviceId(context)
        if (deviceId.isNotEmpty()) {
            putHeader("X-Sprint-DeviceId", deviceId, false)
        }
    }

    /**
     * Parameters a=1 and b=2 give "?a=1&b=2", in whatever order the map iterates. With no
     * parameters the result is empty, so callers can append it unconditionally.
     */
    private fun buildQueryString(): String {
        val builder = StringBuilder()
        if (queryParams.isEmpty()) return builder.toString()
        builder.append("?")
        var first = true
        for ((key, value) in queryParams) {
            if (first) first = false else builder.append("&")
            builder.append(key).append("=").append(value)
        }
        return builder.toString()
    }

    fun getPath(): String {
        return try {
            URL(url).path
        } catch (_: MalformedURLException) {
            ""
        }
    }

    fun getHost(): String? {
        return try {
            URL(url).host
        } catch (_: MalformedURLException) {
            null
        }
    }

    fun getRequestPath(): String = getPath() + buildQueryString()

    fun getPort(): Int {
        return try {
            val parsedUrl = URL(url)
            val port = parsedUrl.port
            if (port == -1) parsedUrl.defaultPort else port
        } catch (_: MalformedURLException) {
            if (url.startsWith("https")) 443 else 80
        }
    }

    fun setMethod(method: String) {
        if (method.isEmpty()) throw IllegalArgumentException("HTTP method cannot be empty")
        this.method = method
    }

    /**
     * A null or empty value is dropped silently, and a repeated key overwrites the earlier value.
     */
    fun addParameter(key: String, value: String?) {
        if (key.isEmpty()) throw IllegalArgumentException("Parameter key and value cannot be empty")
        if (value.isNullOrEmpty()) return
        try {
            val encodedKey = URLEncoder.encode(key, "UTF-8")
            val encodedValue = URLEncoder.encode(value, "UTF-8")
            queryParams[encodedKey] = encodedValue
        } catch (_: UnsupportedEncodingException) {
        }
    }

    /**
     * With replace true, all earlier values of the key are dropped. Otherwise the value is
     * appended, so two calls with the same key send the header twice. A null or empty value
     * returns before anything changes, even when replace is true.
     */
    fun putHeader(key: String, value: String?, replace: Boolean) {
        if (key.isEmpty()) throw IllegalArgumentException("Header key and value cannot be empty")
        if (value.isNullOrEmpty()) return
        val values: MutableList<String> = if (replace) {
            headers.remove(key)
            ArrayList()
        } else if (headers.containsKey(key)) {
            headers[key]!!
        } else {
            ArrayList()
        }
        values.add(value)
        headers[key] = values
    }

    fun setBody(value: String) {
        if (value.isEmpty()) throw IllegalArgumentException("Body cannot be empty")
        val md5Hash = if (value.isEmpty()) {
            ""
        } else {
            try {
                val digest = java.security.MessageDigest.getInstance("MD5")
                digest.update(value.toByteArray())
                Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
            } catch (_: Exception) {
                ""
            }
        }
        // The header holds the Base64 of the 16-byte digest, 24 characters, and replaces that of an
        // earlier body. If hashing fails, the empty result means putHeader adds nothing.
        putHeader("Content-MD5", md5Hash, true)
        this.body = value
    }

    /**
     * Returns null when no usable network is present or when any step throws. An HTTP error status
     * still yields a response from readResponse.
     */
    fun execute(): HttpResponse? {
        val helper = ConnectivityHelper.getInstance(context)
        try {
            // A URL that already has a query gets the parameters after "&".
            val requestUrl = url + if (url.contains('?')) buildQueryString().replaceFirst('?', '&') else buildQueryString()
            // A secure request needs the helper both to obtain a network and to confirm it. The
            // finally block releases it on every path, these early returns included.
            if (secure && !helper.ensureNetwork()) return null
            if (secure && !helper.hasActiveNetwork()) return null

            // A plain request only checks that the active network is connected.
            if (!secure) {
                val cm = helper.context.getSystemService(Context.CONNECTIVITY_SERVICE)
                        as ConnectivityManager?
                val info = cm?.getActiveNetworkInfo()
                if (info == null || !info.isConnected()) return null
            }

            val conn: HttpURLConnection = ConnectivityHelper.getInstance(context)
                .openConnection(requestUrl, secure)
            conn.connectTimeout = 65000
            conn.readTimeout = 65000
            conn.setInstanceFollowRedirects(true)
            conn.useCaches = false
            conn.requestMethod = method

            for ((hKey, hValues) in headers) {
                // Several values go through addRequestProperty so that none overwrites another. A
                // single value uses setRequestProperty, which replaces whatever the connection
                // already held for that name.
                if (hValues.size > 1) {
                    for (v in hValues) conn.addRequestProperty(hKey, v)
                } else if (hValues.size == 1) {
                    conn.setRequestProperty(hKey, hValues[0])
                }
            }

            // Only POST and PUT enable output and write the body as UTF-8, so a body set for any
            // other method is not sent.
            when (method) {
                "POST", "PUT" -> {
                    conn.doInput = true
                    conn.doOutput = true
                    if (body.isNotEmpty()) {
                        val os = conn.outputStream
                        val writer = BufferedWriter(OutputStreamWriter(os, Charset.forName("UTF-8")))
                        writer.write(body)
                        writer.flush()
                        writer.close()
                        os.close()
                    }
                }
                else -> {
                    conn.doInput = true
                    conn.doOutput = false
                }
            }

            // Writing the body already opens the connection, and a connect call on an opened
            // connection is ignored.
            conn.connect()

            return HttpHelper.readResponse(conn)
        } catch (_: Exception) {
        } finally {
            if (secure) helper.releaseNetwork()
        }
        return null
    }

    companion object {
        const val DEFAULT_FLAGS = 0

        /**
         * Built once, when the companion is first used. The model goes in without URL-encoding,
         * unlike in HttpHelper.buildUserAgent.
         */
        @JvmStatic
        val USER_AGENT = "Mozilla/5.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID}; SMF/6.4.1; M/${Build.MANUFACTURER}) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"

        @JvmStatic
        val USER_AGENT_NO_TOUCH = "Mozilla/5.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID}; SMF/6.4.1; M/${Build.MANUFACTURER}) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30 noTouch"

        @JvmStatic
        val HTTP_DATE_FORMAT: DateFormat =
            SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)

        /**
         * Appends rather than replaces, as putHeader does with replace false.
         */
        @JvmStatic
        fun addHeader(request: HttpRequest, key: String, value: String) {
            request.putHeader(key, value, false)
        }
    }
}
