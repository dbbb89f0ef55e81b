/*
 * Decodes card responses given as hex strings. isSuccessStatus reads the trailing two-byte status
 * word, and parseTlvData decodes a template that starts with tag 0x62 into a TlvData keyed by tag.
 * Tags 0x80, 0x82 and 0x83 are stored as an Int, raw bytes and hex respectively, and other tags
 * are skipped. Any exception during parsing yields null.
 */
package com.evdaro.ms.smf.internal.util

import carrier.entitlement.Tracer
import java.util.Arrays

/**
 * APDU response parsing and TLV data parsing.
 */
object ResponseParser {

    /**
     * Checks if APDU response indicates success.
     */
    @JvmStatic
    fun isSuccessStatus(response: String): Boolean {
        if (response.isEmpty()) return false
        if (response.length < 4) return false

        // The last four hex characters form the status word: "...9000" gives true and "...6A82"
        // gives false.
        val status = response.substring(response.length - 4)
        return if (status.isEmpty()) {
            false
        } else status == "9000" || status == "9001"
    }

    /**
     * Parses TLV-encoded data from a hex response.
     */
    fun parseTlvData(hex: String): TlvData? {
        if (hex.isEmpty()) return null

        try {
            val parsed = EncryptionUtils.hexToBytes(hex)
            if (parsed == null || parsed.isEmpty() || parsed[0] != 0x62.toByte()) {
                return null
            }

            val result = TlvData()
            val values = result.values

            // A one-byte buffer makes this index throw, which the catch turns into null. Offsets p
            // count from the first byte after the tag and length header, and parsing stops at the
            // declared length or at the end of the data, whichever comes first.
            val len = parsed[1].toInt() and 0xff
            var data = Arrays.copyOfRange(parsed, 2, parsed.size)

            var p = 0
            while (p < len && p < data.size) {
                val tag = data[p].toInt() and 0xff
                p++

                if (p >= len || p >= data.size) break

                val l = data[p].toInt() and 0xff
                p++

                // A value running past the bounds is skipped; parsing resumes at its first byte
                if (p + l > len || p + l > data.size) continue

                val value = ByteArray(l)
                System.arraycopy(data, p, value, 0, l)
                val valueHex = EncryptionUtils.toHex(value)

                when (tag) {
                    0x80 -> {
                        Tracer.trace()
                        // The whole value is read as unsigned big-endian hex, so 02 00 becomes
                        // 512. An empty value, or one above 7FFFFFFF, throws, and then the entire
                        // parse returns null.
                        val intVal = Integer.parseInt(
                            valueHex,
                            16)
                        values.put(tag, intVal)
                    }
                    0x82 -> {
                        values.put(tag, value)
                    }
                    0x83 -> {
                        values.put(tag, valueHex)
                    }
                }

                p += l
            }

            return result
        } catch (_: Exception) {
            return null
        }
    }
}
