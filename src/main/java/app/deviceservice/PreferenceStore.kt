package app.deviceservice

import android.content.Context

/**
 * SharedPreferences-backed store: one preferences file per section. The "settings" section holds
 * the device-services server base URL, its path prefix and the DEG server URL, so a run can point
 * them at another host.
 */
class PreferenceStore private constructor(context: Context) {

    private val context: Context = context.applicationContext

    val serverUrl: String
        get() = getValue("settings", "server_url").ifEmpty { "https://deviceservices.provider.example" }

    val quvPath: String
        get() = getValue("settings", "quv_path")

    val degUrl: String
        get() = getValue("settings", "deg_url").ifEmpty { "https://dsa.provisioning.example/deg" }

    /**
     * Returns "" when the key is absent.
     */
    fun getValue(section: String, key: String): String {
        return context.getSharedPreferences(section, Context.MODE_PRIVATE).getString(key, "") ?: ""
    }

    fun putValue(section: String, key: String, value: String?) {
        context.getSharedPreferences(section, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

    /**
     * Milliseconds since the epoch; 0 when not stored.
     */
    fun getTokenIssuedTime(): Long = getValue("deg", "deg_token_issued").toLongOrNull() ?: 0L

    /**
     * Validity in seconds; 0 when not stored.
     */
    fun getTokenExpiresTime(): Long = getValue("deg", "deg_token_expires").toLongOrNull() ?: 0L

    fun hasStoredKey(): Boolean = getValue("private", "stored_key").isNotEmpty()

    class Factory {
        operator fun get(context: Context): PreferenceStore = PreferenceStore(context)
    }

    companion object {
        @JvmField
        val factory = Factory()
    }
}
