/*
 * Holds an EAP header and the bytes after it; AkaPacket extends it with AKA fields.
 */
package app.deg

import com.evdaro.ms.smf.internal.util.EncryptionUtils

internal open class EapPacket {

    var header = EapHeader()
    var typeData: ByteArray? = null

    override fun toString(): String {
        return "[ EAP PACKET { eapHeader: ${header.toString()}, type-data: ${EncryptionUtils.toHex(typeData)} } ]"
    }
}
