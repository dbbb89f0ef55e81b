/* Stand-in for the device's sim-eap-aka library: EapAka.getEapAkaAuthKey derives K_aut from the
 * EAP-AKA master key with the FIPS 186-2 PRF of RFC 4187 section 7. */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define ROL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))

/* G(t, c): one SHA-1 compression of the 64-byte block c from the SHA-1 initial values, no padding. */
static void sha1_block(const uint8_t block[64], uint8_t out[20]) {
    uint32_t h[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    uint32_t w[80], a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f, k, t;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t) block[4 * i] << 24 | block[4 * i + 1] << 16 | block[4 * i + 2] << 8 | block[4 * i + 3];
    for (i = 16; i < 80; i++)
        w[i] = ROL(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    for (i = 0; i < 80; i++) {
        if (i < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
        else if (i < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
        else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
        else { f = b ^ c ^ d; k = 0xCA62C1D6; }
        t = ROL(a, 5) + f + e + k + w[i];
        e = d; d = c; c = ROL(b, 30); b = a; a = t;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
    for (i = 0; i < 20; i++)
        out[i] = (uint8_t) (h[i / 4] >> (24 - 8 * (i % 4)));
}

/* Writes the first len bytes (len <= 40) of the PRF output for the 20-byte key mk. */
static void fips186_prf(const uint8_t mk[20], uint8_t *out, int len) {
    uint8_t xkey[20], block[64], w[20];
    int n, i, carry;
    memcpy(xkey, mk, 20);
    for (n = 0; n * 20 < len; n++) {
        memset(block, 0, sizeof(block));
        memcpy(block, xkey, 20);
        sha1_block(block, w);
        memcpy(out + n * 20, w, len - n * 20 < 20 ? len - n * 20 : 20);
        /* XKEY = (1 + XKEY + w) mod 2^160 */
        carry = 1;
        for (i = 19; i >= 0; i--) {
            carry += xkey[i] + w[i];
            xkey[i] = (uint8_t) carry;
            carry >>= 8;
        }
    }
}

JNIEXPORT jbyteArray JNICALL
Java_com_eltador_ts43_entitlement_EapAka_getEapAkaAuthKey(JNIEnv *env, jclass cls, jbyteArray masterKey) {
    uint8_t mk[20], keys[32];
    jbyteArray result;
    if (masterKey == NULL || (*env)->GetArrayLength(env, masterKey) != 20)
        return NULL;
    (*env)->GetByteArrayRegion(env, masterKey, 0, 20, (jbyte *) mk);
    fips186_prf(mk, keys, 32);
    /* K_encr is bytes 0..15, K_aut bytes 16..31 */
    result = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, result, 0, 16, (const jbyte *) (keys + 16));
    return result;
}
