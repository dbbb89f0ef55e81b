/*
 * Turns an open HttpURLConnection into an HttpResponse, and builds the device identifier and
 * user-agent strings that HttpRequest attaches to its headers. readResponse copies the status, the
 * headers and the body, taking the error stream for codes of 400 and up. getDeviceId walks a fixed
 * chain of identifier sources and Base64-encodes the first non-empty one.
 */
package app.http

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import com.evdaro.ms.smf.internal.util.DeviceIdentity
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URLEncoder

object HttpHelper {

    @JvmStatic
    fun readResponse(connection: HttpURLConnection): HttpResponse? {
        // Any exception, such as an I/O failure while reading the body, makes the whole result
        // null rather than a partly filled response.
        return try {
            val response = HttpResponse()
            response.statusCode = connection.responseCode
            val headers = connection.headerFields
            for ((key, values) in headers) {
                // The status line comes back with a null key
                if (!values.isNullOrEmpty() && !key.isNullOrEmpty()) {
                    response.headers[key] = values
                }
            }
            connection.contentLength
            // For codes of 400 and up the body is on the error stream, and asking for inputStream
            // there would throw.
            val inputStream = if (response.statusCode >= 400) {
                connection.errorStream
            } else {
                connection.inputStream
            }
            // A reply without a body has no stream to read, and its body stays null.
            response.body = inputStream?.bufferedReader()?.use { it.readText() }
            response
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The first non-empty source wins and is tagged with its kind, so IMEI 12345 gives
     * "IMEI/12345", which is then Base64-encoded without line breaks. If no source yields anything
     * the result is empty, and HttpRequest then adds no device header.
     */
    @JvmStatic
    fun getDeviceId(context: Context): String {
        val identity = DeviceIdentity.getInstance(context)

        // Try IMEI first
        var id: String? = identity.imei
            .takeIf { it.isNotEmpty() }
            ?.let { "IMEI/$it" }

        // Fall back to MEID
        if (id.isNullOrEmpty()) {
            id = identity.meid
                .takeIf { it.isNotEmpty() }
                ?.let { "MEID/$it" }
        }

        // Fall back to IMSI
        if (id.isNullOrEmpty()) {
            id = identity.imsi
                .takeIf { it.isNotEmpty() }
                ?.let { "IMSI/$it" }
        }

        // Last resort: Android ID
        if (id.isNullOrEmpty()) {
            val androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (!androidId.isNullOrEmpty()) {
                id = "ASN/$androidId"
            }
        }

        return when {
            id.isNullOrEmpty() -> ""
            else -> Base64.encodeToString(id.toByteArray(), Base64.NO_WRAP)
        }
    }

    /**
     * sdk and app fill the S/ and A/ fields. Unlike HttpRequest.USER_AGENT, the model is
     * URL-encoded here, so a space in it becomes "+".
     */
    @JvmStatic
    fun buildUserAgent(sdk: String, app: String): String {
        val model = try {
            URLEncoder.encode(Build.MODEL, "UTF-8")
        } catch (_: UnsupportedEncodingException) {
            Build.MODEL
        }

        val androidVersion = Build.VERSION.RELEASE

        return "Mozilla/5.0 (Linux; U; Android ${androidVersion}; $model Build/${Build.ID}; SMF/6.4.1; M/${Build.MANUFACTURER}; S/$sdk; A/$app) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
    }
}
