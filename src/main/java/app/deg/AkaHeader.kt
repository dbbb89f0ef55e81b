/*
 * Holds the subtype byte that EapPacketParser reads from EAP-AKA packets.
 */
package app.deg

internal class AkaHeader {
    var subtype = 0

    override fun toString(): String {
        return "[ AKA HEADER { subtype: $subtype } ]"
    }
}
