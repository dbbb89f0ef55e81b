package com.evdaro.ms.smf.internal.util

import android.util.SparseArray

/**
 * Parsed TLV data container.
 */
class TlvData {

    val values = SparseArray<Any>()

    fun getFileSize(): Int {
        // A missing 0x80 entry gives 0.
        return (values.get(0x80) as Int?) ?: 0
    }

    fun isRecordBased(): Boolean {
        val status = values.get(0x82) as ByteArray? ?: return false
        // Tests bit 1 of the first byte, so 0x03 is record-based and 0x01 is not.
        return if (status.isEmpty()) false else (status[0].toInt() and 0xff) and 2 == 2
    }
}
