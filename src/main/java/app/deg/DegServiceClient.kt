package app.deg

import android.util.Base64
import com.evdaro.ms.smf.internal.util.EncryptionUtils
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * EAP-AKA (RFC 4187) steps of the DEG exchange: turns an EAP-Request/AKA-Challenge into the USIM
 * AUTHENTICATE input, and the USIM answer into the EAP-Response/AKA-Challenge.
 */
internal object DegServiceClient {

    private const val AT_RAND = 1
    private const val AT_AUTN = 2

    /**
     * Base64 (NO_WRAP) of "10 RAND 10 AUTN" as getIccAuthentication takes it; with first false,
     * of RAND AUTN without the length bytes. Null when AT_RAND or AT_AUTN is missing or short.
     */
    fun buildPayload(packet: AkaPacket, first: Boolean): String? {
        val rand = attributeValue(packet, AT_RAND) ?: return null
        val autn = attributeValue(packet, AT_AUTN) ?: return null
        val out = ByteArrayOutputStream()
        if (first) out.write(16)
        out.write(rand)
        if (first) out.write(16)
        out.write(autn)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    // Attribute data holds 2 reserved bytes, then the 16-byte value.
    private fun attributeValue(packet: AkaPacket, id: Int): ByteArray? {
        val data = packet.attributes.get(id)?.data ?: return null
        return if (data.size < 18) null else data.copyOfRange(2, 18)
    }

    /**
     * Builds the Base64 (NO_WRAP) EAP-Response/AKA-Challenge with AT_RES and AT_MAC from the USIM
     * answer "DB len RES len CK len IK". Null for any other answer.
     */
    fun decodeResponse(identity: String, packet: AkaPacket, simAnswer: String?): String? {
        if (simAnswer.isNullOrEmpty()) return null
        val answer = Base64.decode(simAnswer, Base64.NO_WRAP)
        if (answer.isEmpty() || answer[0] != 0xDB.toByte()) return null
        var p = 1
        val fields = ArrayList<ByteArray>()
        for (i in 0..2) {
            val len = answer[p++].toInt() and 0xFF
            fields.add(answer.copyOfRange(p, p + len))
            p += len
        }
        val (res, ck, ik) = fields
        val sha1 = MessageDigest.getInstance("SHA-1")
        sha1.update(identity.toByteArray())
        sha1.update(ik)
        sha1.update(ck)
        val kAut = deriveKeys(sha1.digest()).copyOfRange(16, 32)

        val resPadded = (res.size + 3) / 4 * 4
        val length = 8 + 4 + resPadded + 20
        val out = ByteArray(length)
        out[0] = 2
        out[1] = packet.header.identifier.toByte()
        out[2] = (length shr 8).toByte()
        out[3] = length.toByte()
        out[4] = 23
        out[5] = 1
        out[8] = 3
        out[9] = ((4 + resPadded) / 4).toByte()
        out[10] = ((res.size * 8) shr 8).toByte()
        out[11] = (res.size * 8).toByte()
        System.arraycopy(res, 0, out, 12, res.size)
        val macAt = 12 + resPadded
        out[macAt] = 11
        out[macAt + 1] = 5
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(kAut, "HmacSHA1"))
        System.arraycopy(mac.doFinal(out), 0, out, macAt + 4, 16)
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    /**
     * The first 40 bytes of the FIPS 186-2 pseudo-random function of RFC 4187 section 7 over MK:
     * K_encr (bytes 0..15), then K_aut (16..31).
     */
    fun deriveKeys(mk: ByteArray): ByteArray {
        val modulus = BigInteger.ONE.shiftLeft(160)
        var xkey = BigInteger(1, mk)
        val out = ByteArray(40)
        for (i in 0..1) {
            val block = ByteArray(64)
            val x = xkey.toByteArray().takeLast(20).toByteArray()
            System.arraycopy(x, 0, block, 20 - x.size, x.size)
            val h = intArrayOf(0x67452301, 0xEFCDAB89.toInt(), 0x98BADCFE.toInt(), 0x10325476, 0xC3D2E1F0.toInt())
            EncryptionUtils.sha1Block(block, h,
                intArrayOf(0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC.toInt(), 0xCA62C1D6.toInt()))
            val w = ByteArray(20)
            for (j in 0..4) {
                for (b in 0..3) w[j * 4 + b] = (h[j] ushr (24 - 8 * b)).toByte()
            }
            System.arraycopy(w, 0, out, i * 20, 20)
            xkey = xkey.add(BigInteger.ONE).add(BigInteger(1, w)).mod(modulus)
        }
        return out
    }
}
