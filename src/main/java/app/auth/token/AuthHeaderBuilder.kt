/*
 * Builds an Authorization header value from an AccessToken and an HttpRequest, choosing the scheme
 * by the token's type. For bearer, the access token is simply prefixed. Hawk and spws both need a
 * non-empty secret and sign a description of the request with an HMAC chosen from the token's
 * algorithm field. Hawk signs a timestamp, a random nonce, the method, path, host and port. Spws
 * signs the method, content headers, lowercased headers and a rebuilt URL with lowercased query
 * keys.
 */
package app.auth.token

import android.util.Base64
import app.http.HttpRequest
import com.evdaro.ms.smf.internal.util.EncryptionUtils
import httpparams.ExtensionHeaders
import httpparams.QueryUrlBuilder
import java.security.SecureRandom
import java.util.Locale

/**
 * Builds the Authorization header value based on the access token and the
 * HTTP request.
 * <p>
 * Supports SPWS, Hawk, and bearer token implementations.
 */
internal object AuthHeaderBuilder {

    /**
     * Builds the header value for the access token.
     * Returns "<scheme> <header value>" or returns null, if headers could not be
     * generated.
     */
    fun buildAuthorization(token: AccessToken, request: HttpRequest): String? {
        val header = StringBuilder()
        // Matching is exact and case-sensitive, so a type such as "Bearer" falls through every
        // branch.
        when (token.tokenType) {
            "bearer" -> {
                header.append("Bearer ").append(token.accessToken)
            }
            "hawk" -> {
                // Hawk needs a key for the HMAC, so an empty secret yields null.
                if (token.secret.isEmpty()) {
                    return null
                }

                val hawkStrBuilder = StringBuilder()

                // The ts string is in seconds. The same value goes into both the signed
                // string and the header.
                val ts = (System.currentTimeMillis() / 1000).toString()

                // 16 random bytes encode to a 24-character Base64 nonce ending in "==", with
                // NO_WRAP keeping it on one line.
                val random = SecureRandom()
                val randomBytes = ByteArray(16)
                random.nextBytes(randomBytes)
                val nonce = Base64.encodeToString(randomBytes, Base64.NO_WRAP)

                // Eight newline-terminated fields, including the empty payload hash and ext, so
                // the signed string ends with two empty lines.
                hawkStrBuilder.apply {
                    append(ts).append('\n')
                    append(nonce).append('\n')
                    append(request.method).append('\n')
                    append(request.getRequestPath()).append('\n')
                    append(request.getHost()).append('\n')
                    append(request.getPort()).append('\n')

                    val payloadHash = ""
                    val ext = ""
                    append(payloadHash).append('\n')
                    append(ext).append('\n')
                }

                // -- Build digest
                // Example:
                // 1276988606\n
                // rMg0CtWmHgf8T8+2t2KRKQ==\n
                // GET\n
                // tokens/v1\n
                // ${HOST}\n
                // 80\n
                // \n
                // \n

                val mac = when (token.algorithm) {
                    "hmac-sha-1" -> EncryptionUtils.hmac("HmacSHA1", token.secret, hawkStrBuilder.toString())
                    "hmac-sha-256" -> EncryptionUtils.hmac("HmacSHA256", token.secret, hawkStrBuilder.toString())
                    else -> EncryptionUtils.hmac("", token.secret, hawkStrBuilder.toString())
                }

                // The ts and nonce sent here are the same values that were signed, which lets the
                // receiver recompute the mac.
                header.append("Hawk id=").append(token.accessToken).append(',')
                    .append("ts=").append(ts).append(',')
                    .append("nonce=").append(nonce).append(',')
                    .append("mac=").append(mac)
            }
            "spws" -> {
                // Spws, like hawk, yields null without a secret.
                if (token.secret.isEmpty()) {
                    return null
                }

                // 1. normalizeRequest
                val queryUrlBuilder = QueryUrlBuilder(request.url)
                // Parameter names are lowercased before signing and the values are kept as they
                // are.
                request.queryParams.forEach { entry ->
                    queryUrlBuilder.addParam(entry.key.lowercase(Locale.ROOT), entry.value)
                }
                val signatureHeaders = request.headers
                val httpHeaders = ExtensionHeaders()
                // Only the first value of each header is signed, under a lowercased name; headers
                // with an empty value list are skipped.
                signatureHeaders.keys.forEach { key ->
                    signatureHeaders[key]?.let { values ->
                        if (values.isNotEmpty()) {
                            // Header names are lowercased for signing
                            httpHeaders.addHeader(key.lowercase(Locale.ROOT), values[0])
                        }
                    }
                }
                // This lookup uses the exact key "Content-MD5"; a missing or empty entry becomes
                // an empty line.
                val contentMd5 = signatureHeaders["Content-MD5"]
                        ?.takeIf { it.isNotEmpty() }
                        ?.get(0)
                        ?: ""
                val contentType = signatureHeaders["Content-Type"]
                        ?.takeIf { it.isNotEmpty() }
                        ?.get(0)
                        ?: ""

                // 2. Build the signature digest
                val lineSeparator = System.getProperty("line.separator")
                // Method, Content-MD5 and Content-Type each end with the platform line separator,
                // and then come the header string and the rebuilt URL.
                val stringToSign = StringBuilder()
                        .append(request.method).append(lineSeparator)
                        .append(contentMd5).append(lineSeparator)
                        .append(contentType).append(lineSeparator)
                        .append(httpHeaders.toHeaderString())
                        .append(queryUrlBuilder.baseUrl?.let { queryUrlBuilder.buildUrl(it) })
                        .toString()

                // Maps the token's algorithm to a JCA Mac name; any other value maps to an empty
                // name.
                val algorithm = when (token.algorithm) {
                    "hmac-sha-1" -> "HmacSHA1"
                    "hmac-sha-256" -> "HmacSHA256"
                    else -> ""
                }

                // 3. Build the header
                val mac: String = EncryptionUtils.hmac(algorithm, token.secret, stringToSign)
                // An empty mac yields null, so no unsigned SPWS2 header is returned.
                if (mac.isEmpty()) {
                    return null
                }
                // Token and signature are separated by a comma with no space.
                header.append("SPWS2 token=").append(token.accessToken)
                    .append(",signature=").append(mac)
            }
        }
        // A token type outside the three branches returns an empty string, not null.
        return header.toString()
    }
}
