/*
 * Encrypts and decrypts strings with an AES key, and also supplies HMAC, hex, packed-digit and
 * SHA-1 block helpers. encrypt and decrypt each arm a one-shot recovery flag and then get the key
 * from getOrCreateKey. That method loads the Android Keystore and has ensureKey create the alias
 * when it is missing. It then either returns the Keystore AES key or unwraps or creates a key kept
 * in the preference store under "private"/"stored_key". The result of prefStore.hasStoredKey()
 * picks both the key path and the cipher: GCM when false, CBC with PKCS7 when true. Output is a
 * Base64 NO_WRAP string of length-prefixed fields, and failures yield an empty string.
 */
package com.evdaro.ms.smf.internal.util

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.deviceservice.PreferenceStore
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encryption Utils
 *
 * provide support Android Keystore AES encryption/ decryption and will fallback to
 * secured AES encrytption when Android Keystore is not possible.
 */
object EncryptionUtils {
    /**
     * Alias for every Keystore lookup here: the AES entry made by ensureKey, the key and
     * certificate used for RSA wrapping, and the entry deleted during recovery.
     */
    private const val keyAliase = "sprfw01"
    /**
     * encrypt and decrypt set this to true, and it is cleared before the single delete-and-retry
     * in getOrCreateKey, so a failure during that retry returns null instead of recursing again.
     * It is one field on the object, shared by all callers.
     */
    private var recoveryArmed = false

    /**
     * Returns null when ensureKey fails or the alias has no certificate; other exceptions go to
     * the catch block's one-shot recovery.
     */
    private fun getOrCreateKey(context: Context): Key? {
        var keyStore: KeyStore? = null
        try {
            val prefStore = PreferenceStore.factory[context]
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            if (!ensureKey(context, keyStore)) {
                return null
            }
            keyStore.isCertificateEntry(keyAliase)
            keyStore.isKeyEntry(keyAliase)

            // Keystore path: the entry is returned only if its algorithm is AES; otherwise control
            // falls through to the stored-key path.
            if (!prefStore.hasStoredKey()) {
                // Android keystore encryption should be used
                val secretKey: Key = keyStore.getKey(keyAliase, null)
                if ("AES" == secretKey.algorithm) {
                    if (secretKey.algorithm != null) {
                        return secretKey
                    }
                }
            }
            // fallback to manual key handling
            val storedKey = prefStore.getValue("private", "stored_key")
            // A non-empty stored value is an AES key that the generation branch below wrapped with
            // RSA; it is unwrapped here with the Keystore key under the same alias.
            if (storedKey.isNotEmpty()) {
                // Get Private Key
                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(keyAliase, null))
                val encypted: ByteArray = Base64.decode(storedKey, Base64.NO_WRAP)

                val decipher = cipher.doFinal(encypted)
                // An empty unwrap result clears the stored value and starts over, so the next pass
                // skips this branch.
                if (decipher == null || decipher.isEmpty()) {
                    prefStore.putValue("private", "stored_key", "")
                    return getOrCreateKey(context)
                }

                return SecretKeySpec(decipher, "AES")
            }

            // Generate Private Key
            val keyGen = KeyGenerator.getInstance("AES")
            keyGen.init(256)
            val secretKey: SecretKey = keyGen.generateKey()

            val entry = keyStore.getCertificate(keyAliase)
            if (entry == null) {
                return null
            }
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, entry.publicKey)

            val output = cipher.doFinal(secretKey.encoded)
            prefStore.putValue("private", "stored_key", Base64.encodeToString(output, Base64.NO_WRAP))
            return secretKey
        } catch (all: Exception) {
            // maybe keystore is broke and needs to be destroyed.
            try {
                // Deletes the alias and retries once; in the retry, ensureKey recreates the entry
                // and clears the stored value.
                if (keyStore != null && recoveryArmed) {
                    recoveryArmed = false
                    keyStore.deleteEntry(keyAliase)
                    return getOrCreateKey(context)
                }
            } catch (alsoFailed: KeyStoreException) {
            }
            return null
        }
    }
    /**
     * Input must come from encrypt while hasStoredKey() gave the same result, since that result
     * picks the layout read below. Null or empty input, a missing key and any failure, including a
     * tag or padding mismatch, return an empty string.
     */
    public fun decrypt(context: Context, text: String?): String {
        if (text == null || text.isEmpty()) return ""
        try {
            recoveryArmed = true
            val secretKey = getOrCreateKey(context)?: return ""
            var cipher: Cipher? = null
            val ins: ByteBuffer = ByteBuffer.wrap(Base64.decode(text, Base64.NO_WRAP))
            val prefStore = PreferenceStore.factory[context]
            val iIv: ByteArray?
            var spec: AlgorithmParameterSpec?

            if (!prefStore.hasStoredKey()) {
                // GCM layout, read big-endian: tag length in bits, IV length, IV, ciphertext
                // length, ciphertext. Example: a 12-byte IV and 5-byte plaintext with a 128-bit
                // tag give 4+4+12+4+21 = 45 bytes.
                val iTLen = ins.int
                val iIvLen = ins.int
                iIv = ByteArray(iIvLen).also { ins.get(it, 0, iIvLen) }
                val length = ins.int
                val b: ByteArray = ByteArray(length).also { ins.get(it, 0, length) }

                // The tag length read from the data is passed back so that it matches the
                // encryption; doFinal checks the tag at the end of b.
                spec = GCMParameterSpec(iTLen, iIv)
                cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

                val result = cipher.doFinal(b)
                if (result == null) {
                    return ""
                }
                return String(result)
            } else {
                // Fall back to the CBC PKCS7 encryption
                val iIvLen = ins.int
                // Same layout without the leading tag length. Example: a 16-byte IV and 5 bytes of
                // text padded to one 16-byte block give 4+16+4+16 = 40 bytes.
                iIv = ByteArray(iIvLen).also { ins.get(it, 0, iIvLen) }
                val length = ins.int
                val b = ByteArray(length).also { ins.get(it, 0, length) }

                spec = IvParameterSpec(iIv)
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

                var result = cipher.doFinal(b)
                if (result == null) {
                    return ""
                }
                return String(result)
            }
        } catch (e: OutOfMemoryError) {
            // Logger.log does nothing, so callers see only the empty string.
            Logger.log("SMF_EncryptionUtils", e)
        } catch (e: Exception) {
            Logger.log("SMF_EncryptionUtils", e)
        }
        return ""
    }

    /**
     * Encrypts the UTF-8 bytes of text and frames the result in the layout decrypt reads; null,
     * empty or failed input gives an empty string.
     */
    public fun encrypt(context: Context, text: String?): String {
        if (text == null || text.isEmpty()) return ""
        try {
            recoveryArmed = true
            val secretKey = getOrCreateKey(context)?: return ""
            val prefStore = PreferenceStore.factory[context]
            var cipher: Cipher? = null
            if (!prefStore.hasStoredKey()) {
                cipher = Cipher.getInstance("AES/GCM/NoPadding")
            } else {
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            }
            // No IV is passed, so the provider generates one for each call; it is read back from
            // cipher.parameters and written into the output.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val cipherText = cipher.doFinal(text.toByteArray())?: return ""
            val result: ByteBuffer?
            val param = cipher.parameters

            if (!prefStore.hasStoredKey()) {
                val spec = param.getParameterSpec(GCMParameterSpec::class.java)
                // Android keystore GCM encryption
                val iv = spec.iv
                // Three 4-byte ints plus IV and ciphertext; the GCM ciphertext already carries its
                // authentication tag at the end.
                result = ByteBuffer.allocate(
                        (Int.SIZE_BYTES * 2) +
                        Int.SIZE_BYTES +
                        iv.size +
                        cipherText.size
                ).putInt(spec.tLen)
                        .putInt(iv.size)
                        .put(iv)
                        .putInt(cipherText.size)
                        .put(cipherText)
            } else {
                // CBC PKCS7 encryption
                val spec = param.getParameterSpec(IvParameterSpec::class.java)
                val iv = spec.iv
                // Two 4-byte length prefixes plus the IV and the padded ciphertext.
                result = ByteBuffer.allocate(
                        Int.SIZE_BYTES +
                        iv.size +
                        Int.SIZE_BYTES +
                        cipherText.size
                ).putInt(iv.size)
                        .put(iv)
                        .putInt(cipherText.size)
                        .put(cipherText)
            }

            return Base64.encodeToString(result?.array(), Base64.NO_WRAP)
        } catch (e: OutOfMemoryError) {
            Logger.log("SMF_EncryptionUtils", e)
        } catch (e: Exception) {
            Logger.log("SMF_EncryptionUtils", e)
        }
        return ""
    }



    /**
     * Creates a 256-bit AES-GCM Keystore key when the alias is absent, and clears the stored
     * wrapped key, which cannot have been wrapped by the new entry. Returns false only if creation
     * threw.
     */
    private fun ensureKey(context: Context, keyStore: KeyStore): Boolean {
        try {
            // Check for System AES Encryption support
            if (!keyStore.containsAlias(keyAliase)) {
                val spec = KeyGenParameterSpec.Builder(
                        keyAliase,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding")
                        .build()

                val keyGen = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore")

                keyGen.init(spec)
                keyGen.generateKey()
                PreferenceStore.factory[context].putValue("private", "stored_key", "")
                return true
            } else {
                return true
            }
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Empty arguments or any exception, such as an unknown algorithm name, give "". NO_WRAP keeps
     * the result usable in a header value.
     */
    fun hmac(method: String, keyPhraseToHashWith: String, toHash: String): String {
        if (method.isEmpty() ||
                keyPhraseToHashWith.isEmpty() ||
                toHash.isEmpty()) {
            return ""
        }
        try {
            val shaHMAC = Mac.getInstance(method)
            // The key takes the Mac's own algorithm name. Example: HmacSHA256 yields a 32-byte
            // tag, which encodes to 44 Base64 characters.
            val secretKey = SecretKeySpec(keyPhraseToHashWith.toByteArray(Charset.forName("UTF-8")), shaHMAC.algorithm)
            shaHMAC.init(secretKey)
            val hash = shaHMAC.doFinal(toHash.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(hash, Base64.NO_WRAP)
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * Each pair of characters becomes one byte, high digit first; for example, "1f" gives (1 shl
     * 4) + 15 = 31. Empty input returns null.
     */
    fun hexToBytes(s: String): ByteArray? {
        if (s.isEmpty()) return null
        val length = s.length
        val output = ByteArray(length / 2)
        var i = 0
        while (i < length) {
            output[i / 2] = ((Character.digit(s[i], 16) shl 4)
                            + Character.digit(s[i+1], 16)).toByte()

            i += 2
        }
        return output
    }

    /**
     * Masking after shr 4 drops the sign extension of negative bytes: 0xAB is Int -85, (-85 shr 4)
     * and 0x0f = 10 and -85 and 0x0f = 11, giving "ab".
     */
    fun toHex(bytes: ByteArray?): String {
        if (bytes == null) return ""
        try {
            val hexChars = "0123456789abcdef"
            val hex = StringBuilder(2 * bytes.size)
            for (b in bytes) {
                hex.append(hexChars[b.toInt() shr 4 and 0x0f]).append(hexChars[b.toInt() and 0x0f])
            }
            return hex.toString()
        } catch (e: OutOfMemoryError) {
            return ""
        }
    }

    /**
     * Reads length bytes from offset as packed decimal digits, low nibble first. A high nibble of
     * 0xF is filler and is skipped; any other nibble above 9 stops the scan. Example: bytes 0x21,
     * 0xF3 give "12" then "3", so "123".
     */
    fun bytesToDigits(buffer: ByteArray, offset: Int, length: Int): String {
        return try {
            val result = StringBuilder(length * 2)
            var i = offset
            val last = offset + length

            while (i < last) {
                val lowDigit = (buffer[i].toInt() and 0x0f)
                if (lowDigit > 0x09) break
                result.append((lowDigit + '0'.toInt()).toChar())

                val highDigit = ((buffer[i].toInt() shr 4) and 0x0f)
                if (highDigit != 0x0f) {
                    if (highDigit > 0x09) break
                    result.append((highDigit + '0'.toInt()).toChar())
                }
                i++
            }
            result.toString()
        } catch (e: OutOfMemoryError) {
            ""
        }
    }

    /**
     * ushr refills from the top with zeros, so the sign bit does not spread; rotating 0x80000001
     * left by 1 gives 0x00000003.
     */
    private fun rotateLeft(int: Int, shift: Int): Int {
        return (int.ushr(32 - shift)) or (int shl shift);
    }
    /**
     * Applies one SHA-1 compression to the first 64 bytes of block and adds the result into the
     * five words of H in place, using the four round constants in K. The caller seeds H and does
     * the padding; Int additions wrap mod 2^32, as the algorithm needs.
     */
    fun sha1Block(block: ByteArray, H: IntArray, K: IntArray) {
        val W: IntArray = IntArray(80)

        // Loads 16 big-endian words; and 0xff keeps negative bytes from sign-extending over the
        // other bytes.
        for (i in 0..15) {
            for (j in 0..3) {
                W[i] = W[i] or ((block[4 * i + j].toInt() and 0xff) shl (24 - j * 8))
            }
        }

        // Expands to 80 words by rotating the XOR of four earlier words left by 1.
        for (i in 16..79) {
            W[i] = rotateLeft((W[i - 3] xor W[i - 8] xor W[i - 14] xor W[i - 16]), 1)
        }

        var a: Int = H[0]
        var b: Int = H[1]
        var c: Int = H[2]
        var d: Int = H[3]
        var e: Int = H[4]
        var temp: Int = 0

        // Each 20-round stage has its own function and constant: choose here, then parity,
        // majority and parity.
        for (i in 0..19) { // if 0 <= t <= 19
            temp = rotateLeft(a, 5) + ((b.inv() and d) or (b and c)) + e + W[i] + K[0]

            e = d
            d = c
            c = rotateLeft(b, 30)
            b = a
            a = temp
        }

        for (i in 20..39) { // if 20 <= t <= 39
            temp = rotateLeft(a, 5) + (b xor c xor d) + e + W[i] + K[1]

            e = d
            d = c
            c = rotateLeft(b, 30)
            b = a
            a = temp
        }

        for (i in 40..59) { // if 40 <= t <= 59
            temp = rotateLeft(a, 5) + ((b and c) or (b and d) or (c and d)) + e + K[2] + W[i]       

            e = d
            d = c
            c = rotateLeft(b, 30)
            b = a
            a = temp
        }

        for (i in 60..79) { // if 60 <= t <= 79
            temp = rotateLeft(a, 5) + (b xor c xor d) + e + K[3] + W[i]     

            e = d
            d = c
            c = rotateLeft(b, 30)
            b = a
            a = temp
        }

        // Adding the working registers into H chains this block onto the previous state.
        H[0] += a
        H[1] += b
        H[2] += c
        H[3] += d
        H[4] += e
    }
}
