/*
 * Holds the code, identifier, length and type read from an EAP packet's first five bytes.
 */
package app.deg

internal class EapHeader {

    var code = 0
    var identifier = 0
    var length = 0
    var type = 0

    override fun toString(): String {
        return "[ EAP HEADER { code: $code, identifier: $identifier, length: $length, type: $type } ]"
    }
}
