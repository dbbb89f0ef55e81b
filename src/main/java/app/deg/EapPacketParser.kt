/*
 * Turns raw EAP bytes into an AkaPacket. The first five bytes fill the header and the rest become
 * type data; for method type 23, the first type-data byte becomes the AKA subtype. The remaining
 * data is split into attributes, each made of an id byte, a length byte counting four-byte units,
 * and data, and stored by id in a SparseArray.
 */
package app.deg

import android.util.SparseArray
import java.nio.ByteBuffer
import java.util.Arrays

internal class EapPacketParser {

    /**
     * Returns null with fewer than five bytes or with no type data after the header; for example,
     * a 5-byte input has empty type data and yields null.
     */
    fun parse(bytes: ByteArray?): AkaPacket? {
        val akaPacket = AkaPacket()
        // Three bytes are skipped for EAP-AKA: the subtype and the two bytes after it.
        var typeDataOffset = 3
        var eapPacket: EapPacket? = null
        if (null != bytes && !(bytes.isEmpty()) && 5 <= bytes.size) {
            eapPacket = EapPacket()
            val eapHeader = EapHeader()
            eapPacket.header = eapHeader
            eapHeader.code = bytes[0].toInt()
            eapHeader.identifier = bytes[1].toInt()
            // ByteBuffer reads big-endian by default, so bytes 0x00 0x2C give 44.
            eapHeader.length = ByteBuffer.wrap(byteArrayOf(bytes[2], bytes[3])).short.toInt()
            eapPacket.header.type = bytes[4].toInt()
            eapPacket.typeData = Arrays.copyOfRange(bytes, 5, bytes.size)
        }
        if (null == eapPacket) {
            return null
        } else {
            val eapHeader = eapPacket.header
            // The AKA packet shares this header object rather than copying it.
            akaPacket.header = eapHeader
            var eapData = eapPacket.typeData
            if (null != eapData && !eapData.isEmpty()) {
                // 23 is the EAP-AKA method type.
                if (eapPacket.header.type == 23) {
                    if (3 > bytes!!.size) {
                        return null
                    }
                    val akaHeader = AkaHeader()
                    akaHeader.subtype = eapData[0].toInt()
                    akaPacket.akaHeader = akaHeader
                } else {
                    // Other method types keep all type data for attribute parsing.
                    typeDataOffset = 0
                }
                // If the skip leaves no bytes, the packet is returned with its header and subtype
                // but no type data or attributes; type 23 with exactly three type-data bytes is
                // such a case.
                if (typeDataOffset < eapData.size) {
                    eapData = Arrays.copyOfRange(eapData, typeDataOffset, eapData.size)
                    akaPacket.typeData = eapData
                    var i = 0
                    val attSet =
                            if (!eapData.isEmpty()) {
                                val set = SparseArray<EapAttribute>()
                                while (i < eapData.size) {
                                    val att = EapAttribute()
                                    att.id = eapData[i++].toInt()
                                    if (i >= eapData.size) {
                                        break
                                    }
                                    // Length counts four-byte units and includes the id and length
                                    // bytes: a length byte of 5 means 20 bytes, 18 of them data,
                                    // so the next attribute starts 20 bytes after this one began.
                                    att.length = (eapData[i++].toInt() and 0xFF) * 4
                                    att.dataLength = att.length - 2
                                    // A zero length byte gives -2 and stops parsing; a truncated
                                    // attribute stops it too, keeping the attributes already read.
                                    if (att.dataLength < 0) {
                                        break
                                    }
                                    if (i >= eapData.size) {
                                        break
                                    }
                                    if ((i + att.dataLength) <= eapData.size) {
                                        att.data = Arrays.copyOfRange(eapData, i,
                                                                      i + att.dataLength)
                                    } else {
                                        break
                                    }
                                    i += att.dataLength
                                    // A later attribute with the same id replaces the earlier one.
                                    set.put(att.id, att)
                                }
                                set
                            } else {
                                SparseArray(0)
                            }
                    akaPacket.attributes = attSet
                    return akaPacket
                } else {
                    return akaPacket
                }
            }
        }
        return null
    }
}
