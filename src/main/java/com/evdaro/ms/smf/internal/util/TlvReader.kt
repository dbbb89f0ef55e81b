/*
 * Walks consecutive TLV entries with one-byte tags, acting as a cursor. The constructor parses the
 * entry at offset 0, getTag and getValue read the current entry, and next moves past its value.
 * After the first invalid entry the reader stays invalid, so getTag returns 0, getValue returns
 * null and next returns false.
 */
package com.evdaro.ms.smf.internal.util

/**
 * TLV (Tag-Length-Value) data reader.
 */
class TlvReader(
    private val data: ByteArray,
    private val dataLimit: Int
) {
    private var offset: Int = 0
    private var valueOffset: Int = 0
    private var valueLength: Int = 0
    private var valid: Boolean = false

    init {
        offset = 0
        valid = parseCurrent()
    }

    /**
     * A tag of 0x00 or 0xFF ends the walk. The length is either a short form below 0x80 or 0x81
     * followed by one byte, so 84 03 gives a 3-byte value at offset+2 and 84 81 90 gives 144 bytes
     * at offset+3. Any other form is rejected, and reading past the array gives false.
     */
    private fun parseCurrent(): Boolean {
        try {
            if (data[offset] == 0x00.toByte()) {
                return false
            }
            if ((data[offset].toInt() and 0xff) == 0xff) {
                return false
            }

            if ((data[offset + 1].toInt() and 0xff) < 0x80) {
                valueLength = data[offset + 1].toInt() and 0xff
                valueOffset = offset + 2
            } else if ((data[offset + 1].toInt() and 0xff) == 0x81) {
                valueLength = data[offset + 2].toInt() and 0xff
                valueOffset = offset + 3
            } else {
                return false
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            return false
        }

        // dataLimit bounds absolute positions counted from index 0, not positions relative to the
        // current entry.
        return (valueOffset + valueLength) <= (0 + dataLimit)
    }

    fun getTag(): Int {
        return if (!valid) 0 else data[offset].toInt() and 0xff
    }

    fun getValue(): ByteArray? {
        if (!valid) return null

        val value = ByteArray(valueLength)
        System.arraycopy(data, valueOffset, value, 0, valueLength)
        return value
    }

    fun next(): Boolean {
        if (!valid) return false

        // The next entry begins right after the current value.
        offset = valueOffset + valueLength
        valid = parseCurrent()
        return valid
    }
}
