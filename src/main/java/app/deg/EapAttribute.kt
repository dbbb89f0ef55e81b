/*
 * Holds one attribute parsed from EAP type data: its id, total length and data bytes.
 */
package app.deg

import com.evdaro.ms.smf.internal.util.EncryptionUtils

internal class EapAttribute {
    var id = 0
    var length = 0
    var data = ByteArray(0)
    var dataLength = 0

    override fun toString(): String {
        return "[ ATTRIBUTE { id: $id, length: $length, data: ${EncryptionUtils.toHex(data)} } ]"
    }
}
