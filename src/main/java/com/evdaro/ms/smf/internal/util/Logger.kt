package com.evdaro.ms.smf.internal.util

/**
 * Errors passed here are discarded, so callers see only the "" results.
 */
object Logger {
    @JvmStatic
    fun log(tag: String, error: Throwable) {
        // logging is a no-op
    }
}
