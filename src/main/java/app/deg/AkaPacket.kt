/*
 * Extends EapPacket with the EAP-AKA subtype header and the attributes that EapPacketParser.parse
 * fills in, keyed by attribute id.
 */
package app.deg

import android.util.SparseArray
import com.evdaro.ms.smf.internal.util.EncryptionUtils

internal class AkaPacket : EapPacket() {
    var akaHeader: AkaHeader? = null
    var attributes = SparseArray<EapAttribute>()

    companion object {
        // Shared parser that the authenticator uses on challenge bytes.
        val PARSER = EapPacketParser()
    }

    override fun toString(): String {
        return "[ EAP PACKET { eap-header: ${header.toString()}, " +
            "aka-header: $akaHeader, " +
            "type-data: ${EncryptionUtils.toHex(typeData)} } ]"
    }
}
