/*
 * Builds readers, with synchronized construction so calls through the same factory run one at a
 * time.
 */
package com.evdaro.ms.smf.internal.util

import android.content.Context

/**
 * Factory for SystemPropertyReader instances.
 */
class SystemPropertyReaderFactory {

    fun createReader(context: Context): SystemPropertyReader {
        return synchronized(this) {
            SystemPropertyReader(context)
        }
    }
}
