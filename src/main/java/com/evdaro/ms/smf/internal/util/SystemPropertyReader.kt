/*
 * Wraps two optional platform classes loaded by reflection and exposes getString for integer
 * property keys. The constructor tries to build each class with the application context, and a
 * failure just leaves its field null. getString returns "" whenever the properties object is
 * absent, the context has been collected, the permission isn't held, or the reflective call fails
 * or returns something other than a String.
 */
package com.evdaro.ms.smf.internal.util

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Reads device properties.
 */
class SystemPropertyReader(context: Context) {

    /**
     * The context is held weakly; once it is collected, getString returns "".
     */
    private val contextRef = WeakReference(context.applicationContext)

    private var systemProperties: Any? = null
    private var omadm: Any? = null

    companion object {
        /**
         * One shared factory for all callers.
         */
        val FACTORY = SystemPropertyReaderFactory()
    }

    init {
        try {
            val clazz = Class.forName("com.evdaro.internal.SystemProperties")
            val constructor = clazz.getConstructor(Context::class.java)
            systemProperties = constructor.newInstance(contextRef.get())
        } catch (_: Exception) {
            // Vendor-specific API not available
        }

        try {
            val clazz = Class.forName("com.evdaro.internal.OMADM")
            val constructor = clazz.getConstructor(Context::class.java)
            omadm = constructor.newInstance(contextRef.get())
        } catch (_: Exception) {
            // Vendor-specific API not available
        }
    }

    fun getString(key: Int): String {
        val sp = systemProperties ?: return ""

        val context = contextRef.get() ?: return ""

        // Passing false means carrier privileges are not accepted here, so only a directly granted
        // permission lets the read go ahead.
        if (!PermissionChecker.hasPermission(
                context,
                "com.evdaro.internal.permission.SYSTEMPROPERTIES",
                false)) {
            return ""
        }

        return try {
            // The method is looked up again on every call.
            val method = sp.javaClass.getMethod("getString", Int::class.java)
            val result = method.invoke(sp, key)
            result as? String ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
