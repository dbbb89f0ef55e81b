/*
 * Holds a server-issued access token and keeps its signing secret only in encrypted form,
 * decrypting it on every read. The companion factories fill the privately settable fields. The
 * string overload parses text and delegates to the JSONObject overload, which requires expires_in,
 * access_token and token_type and supplies defaults for the rest. Both overloads return null on
 * malformed input. toJson writes back the same keys the factory reads, with scopes joined by
 * spaces. Equality and hashing cover every TokenData field but leave out the secret.
 */
package app.auth.token

import android.content.Context
import com.evdaro.ms.smf.internal.util.EncryptionUtils
import com.evdaro.ms.smf.internal.util.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the Base class of an access token.
 */
internal class AccessToken(context: Context) : TokenData {

    /**
     * The application context.
     */
    private val context: Context = context.applicationContext

    /**
     * The secret as stored, in encrypted form.
     */
    private var encryptedSecret: String? = null

    /**
     * The plaintext secret is never stored in a field; each read decrypts encryptedSecret again,
     * and the private setter encrypts before storing.
     */
    var secret: String
        get() = EncryptionUtils.decrypt(context, encryptedSecret)
        private set(secret) {
            encryptedSecret = EncryptionUtils.encrypt(context, secret)
        }

    // Token Data
    override var algorithm: String? = null
        private set
    /**
     * Unlike the other token fields, grantType has a public setter; it defaults to an empty
     * string.
     */
    override var grantType: String = ""
    override var refreshToken: String? = null
        private set

    /**
     * The token type.  Must be non-empty.
     */
    override var tokenType: String? = null
        /**
         * A null or empty value throws IllegalArgumentException rather than JSONException, so it
         * escapes the JSONObject factory's catch and is only turned into null by the string
         * overload.
         */
        private set(value) {
            if (value.isNullOrEmpty()) {
                throw IllegalArgumentException("Token type cannot be empty")
            }
            field = value
        }

    /**
     * The access token as a string.  Must be non-empty.
     */
    override var accessToken: String? = null
        private set(value) {
            if (value.isNullOrEmpty()) {
                throw IllegalArgumentException("Token key cannot be empty")
            }
            field = value
        }
    override var expiresIn: Long = 0
        private set
    /**
     * Seconds since the epoch, as the factory's default shows.
     */
    override var issuedAt: Long = 0
        private set
    override var scopes: List<String> = emptyList()
        private set

    /**
     * Returns true if this token has internet OTA scope.
     */
    fun hasOtaScope(): Boolean {
        // Exact match against one element of the space-split scope list.
        return scopes.contains("https://deviceservices.example/auth/access_ota")
    }

    /**
     * Returns the JSON string representation of this access token.
     */
    fun toJson(): String? {
        // If any put throws JSONException, json stays null and the method returns null instead of
        // a partial object.
        var json: JSONObject? = null
        try {
            json = JSONObject().apply {
                put("algorithm", algorithm)
                put("expires_in", expiresIn)
                put("grant_type", grantType)
                put("issued_at", issuedAt)
                put("secret", secret)
                put("access_token", accessToken)
                put("token_type", tokenType)
                put("refresh_token", refreshToken)
                // A single space is the delimiter that factory splits on.
                put("scope", scopes.joinToString(" "))
            }
        } catch (e: JSONException) {
            // Noop
        }

        return json?.toString()
    }

    /**
     * Accepts any TokenData implementation, not only AccessToken.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TokenData) return false

        return other.issuedAt == issuedAt &&
                other.scopes == scopes &&
                other.expiresIn == expiresIn &&
                other.grantType == grantType &&
                other.refreshToken == refreshToken &&
                other.algorithm == algorithm &&
                other.tokenType == tokenType &&
                other.accessToken == accessToken
    }

    /**
     * Uses the same fields as equals, with null counting as 0, so equal tokens hash equally.
     */
    override fun hashCode(): Int {
        var result = issuedAt.hashCode()
        result = 31 * result + scopes.hashCode()
        result = 31 * result + expiresIn.hashCode()
        result = 31 * result + grantType.hashCode()
        result = 31 * result + (refreshToken?.hashCode() ?: 0)
        result = 31 * result + (algorithm?.hashCode() ?: 0)
        result = 31 * result + (accessToken?.hashCode() ?: 0)
        result = 31 * result + (tokenType?.hashCode() ?: 0)
        return result
    }

    companion object {

        private val tag: String = "SMF_${AccessToken::class.java.simpleName}"

        /**
         * Parses the JSON object as returned from the server into an access token.  Returns
         * null if input is malformed.
         */
        fun factory(context: Context, jsonObject: JSONObject): AccessToken? {
            return try {
                val t = AccessToken(context.applicationContext)
                // getLong and getString throw JSONException when a key is missing, which makes the
                // factory return null.
                t.expiresIn = jsonObject.getLong("expires_in")
                t.grantType = jsonObject.optString("grant_type", "")
                val issuedAt: Long = System.currentTimeMillis() / 1000
                // Defaults to the current time in seconds, for example 1700000000123 ms becomes
                // 1700000000.
                t.issuedAt = jsonObject.optLong("issued_at", issuedAt)
                t.algorithm = jsonObject.optString("algorithm", "")
                t.accessToken = jsonObject.getString("access_token")
                // A missing secret is stored as an encrypted empty string, and AuthHeaderBuilder
                // then refuses hawk and spws headers.
                t.secret = jsonObject.optString("secret", "")
                t.tokenType = jsonObject.getString("token_type")
                // A missing refresh_token becomes an empty string, not null.
                t.refreshToken = jsonObject.optString("refresh_token", "")

                // Optional, space-delimited "scope"
                val scopesStr = jsonObject.optString("scope")
                if (!scopesStr.isNullOrEmpty()) {
                    // For example, "read write " splits to ["read", "write", ""], and the trailing
                    // empty entry is dropped.
                    t.scopes = listOf(*Regex(" ").split(scopesStr).dropLastWhile { it.isEmpty() }.toTypedArray())
                }
                t
            } catch (e: JSONException) {
                Logger.log(tag, e)
                null
            }
        }

        /**
         * Parses the JSON string as returned from the server into an access token.  Returns
         * null if input is malformed.
         */
        fun factory(context: Context, json: String?): AccessToken? {
            if (json == null || json.isEmpty()) {
                return null
            }

            // Catching Exception covers both malformed JSON text and the IllegalArgumentException
            // raised for an empty token_type or access_token.
            return try {
                factory(context, JSONObject(json))
            } catch (e: Exception) {
                Logger.log(tag, e)
                null
            }
        }
    }
}
