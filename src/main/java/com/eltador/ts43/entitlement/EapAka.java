/*
 * Performs EAP-AKA authentication through the SIM and builds the matching network access identity.
 * getAkaResponse decodes a base64 EAP-Request/AKA-Challenge, repacks its RAND and AUTN into the
 * length-prefixed layout passed to TelephonyManager.getIccAuthentication, then reads the IMSI and
 * MCC/MNC to form the identity. It wraps the SIM's RES into an EAP-Response whose AT_MAC is an
 * HMAC-SHA1 under a key derived in native code. getImsiEap builds the same identity with '@'
 * written as %40. The two public methods share no mutable state; each reads the subscriber data
 * afresh.
 */
package com.eltador.ts43.entitlement;

import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import carrier.entitlement.EntitlementUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only constants and static methods, so calls carry nothing over from one to the next.
 */
public class EapAka {
    private static final String TAG = "Entitlement-EapAka";

    /**
     * Header values the request must carry: code 1, type 23 and subtype 1 in bytes 0, 4 and 5; the
     * response reuses type and subtype.
     */
    private static final byte RFC4187_CODE = 1;
    private static final byte RFC4187_EAPTYPE = 23;
    private static final byte RFC4187_AKA_SUBTYPE_CHALLENGE = 1;
    /**
     * RAND and AUTN are 16 bytes each in the SIM challenge, each preceded by one length byte, for
     * 34 bytes in total.
     */
    private static final byte TS31102_RANDA_LENGTH = 16;
    private static final byte TS31102_AUTN_LENGTH = 16;
    /**
     * Attributes start after the 8-byte header; an attribute's second byte counts 4-byte blocks,
     * and its value starts 4 bytes into the attribute.
     */
    private static final int RFC4187_ATTR_AT_OFFSET = 8;
    private static final int RFC4187_ATTR_BLOCK_SIZE = 4;
    private static final int RFC4187_ATTR_LEN_OFFSET = 4;
    private static final byte RFC4187_ATTR_RAND = 1;
    private static final byte RFC4187_ATTR_AUTN = 2;
    /**
     * AT_RAND and AT_AUTN must each be exactly 5 blocks, that is 20 bytes: the 4-byte attribute
     * header plus the 16-byte value.
     */
    private static final int RFC4187_RAND_LENGTH_IN_BLOCKS = 5;
    private static final int RFC4187_AUTN_LENGTH_IN_BLOCKS = 5;

    static {
        // Runs once at class initialisation, before any method here can be called, and supplies
        // the native getEapAkaAuthKey.
        System.loadLibrary("sim-eap-aka");
    }

    /**
     * Converts a base64 EAP-Request/AKA-Challenge into the SIM's RAND/AUTN format, runs the SIM
     * authentication and returns a base64 EAP-Response/AKA-Challenge, or null when the SIM gives
     * no response or reports failure, or when the IMSI or operator is missing.
     */
    public static String getAkaResponse(int slotId, int appType, TelephonyManager telephonyManager, String akaChallenge) {
        logDebug("[" + slotId + "]transformRfc4187ToTs31102: input: " + akaChallenge);
        byte[] decodedChallenge = null;
        try {
            // A string that is not valid base64 makes Base64.decode throw
            // IllegalArgumentException, which this catch does not handle and which reaches the
            // caller.
            decodedChallenge = Base64.decode(akaChallenge.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (java.io.UnsupportedEncodingException e) {
            System.out.println("Unsupported character set");
        }
        String akaChallenge_forSIM = null;
        if (decodedChallenge != null) {
            logDebug("[" + slotId + "]transformRfc4187ToTs31102: decoded: " + EntitlementUtils.toHexString(decodedChallenge));

            // Requires the 8-byte EAP header: code 1, any identifier in byte 1, type 23 and
            // subtype 1. Attributes are then walked up to the end of the decoded buffer, not
            // up to the header's length field.
            if (decodedChallenge.length >= RFC4187_ATTR_AT_OFFSET &&
                decodedChallenge[0] == RFC4187_CODE &&
                decodedChallenge[4] == RFC4187_EAPTYPE && decodedChallenge[5] == RFC4187_AKA_SUBTYPE_CHALLENGE) {
                // Layout is [16][RAND][16][AUTN], so RAND starts at index 1 and AUTN at index 18;
                // a field with no matching attribute stays all zero.
                byte[] simChallenge = new byte[1 + TS31102_RANDA_LENGTH + 1 + TS31102_AUTN_LENGTH];
                // Length
                simChallenge[0] = TS31102_RANDA_LENGTH;
                simChallenge[17] = TS31102_AUTN_LENGTH;

                // Cleared by any malformed attribute; akaChallenge_forSIM then stays null and is
                // handed as is to getIccAuthentication.
                boolean lengthValid = true;
                // Declared outside the loop because the update step advances position by the
                // length just read.
                int lenInBlocks;
                attributes:
                for (int position = RFC4187_ATTR_AT_OFFSET; position < decodedChallenge.length;
                        position += lenInBlocks * RFC4187_ATTR_BLOCK_SIZE) {
                    // Both the type and length bytes must exist; with a 9-byte buffer, position 8
                    // fails because 9 >= 9.
                    if (position + 1 >= decodedChallenge.length) {
                        Log.e(TAG, "[" + slotId + "]transformRfc4187ToTs31102: truncated attribute");
                        lengthValid = false;
                        break attributes;
                    }
                    byte attrType = decodedChallenge[position];
                    lenInBlocks = decodedChallenge[position + 1] & 0xff;
                    // A zero length would leave position unchanged and loop forever, so it is
                    // rejected; the attribute's whole span must also fit. Example: at position 8
                    // with length 5 the span ends at 28, so the buffer needs at least 28 bytes.
                    if (lenInBlocks == 0
                            || position + lenInBlocks * RFC4187_ATTR_BLOCK_SIZE > decodedChallenge.length) {
                        Log.e(TAG, "[" + slotId + "]transformRfc4187ToTs31102: invalid attribute length");
                        lengthValid = false;
                        break attributes;
                    }
                    int valueOffset = position + RFC4187_ATTR_LEN_OFFSET;
                    // Unknown attribute types are stepped over by their declared length; a
                    // repeated RAND or AUTN overwrites the earlier copy.
                    switch (attrType) {
                        case RFC4187_ATTR_RAND:
                            if (lenInBlocks != RFC4187_RAND_LENGTH_IN_BLOCKS) {
                                Log.e(TAG, "[" + slotId + "]transformRfc4187ToTs31102: invalid AT_RAND length");
                                lengthValid = false;
                                break attributes;
                            }
                            // Random number generated to prove the freshness of an
                            // authentication instance
                            System.arraycopy(decodedChallenge, valueOffset, simChallenge, 1, TS31102_RANDA_LENGTH);
                            break;
                        case RFC4187_ATTR_AUTN:
                            if (lenInBlocks != RFC4187_AUTN_LENGTH_IN_BLOCKS) {
                                Log.e(TAG, "[" + slotId + "]transformRfc4187ToTs31102: invalid AT_AUTN length");
                                lengthValid = false;
                                break attributes;
                            }
                            // used by the device to authenticate the network
                            System.arraycopy(decodedChallenge, valueOffset, simChallenge, 18, TS31102_AUTN_LENGTH);
                            break;
                        default:
                            break;
                    }
                }
                // Success here does not require that RAND or AUTN appeared; a missing one leaves
                // zeros in the encoded challenge.
                if (lengthValid) {
                    logDebug("[" + slotId + "]transformRfc4187ToTs31102: output(TS-31102): " + EntitlementUtils.toHexString(simChallenge));
                    akaChallenge_forSIM = Base64.encodeToString(simChallenge, Base64.NO_WRAP);
                }
            } else {
                Log.e(TAG, "[" + slotId + "]transformRfc4187ToTs31102: invalid input");
            }
        }
        logDebug("[" + slotId + "]received aka-challenge from SES server: " + akaChallenge);
        logDebug("[" + slotId + "]try EAP-AKA with SIM: " + akaChallenge_forSIM);

        logDebug("getIccAuthentication(), appType:" + appType + "; akaChallenge_forSIM:" + akaChallenge_forSIM);
        // Returns the SIM's base64 output or null; it is decoded below only when non-null.
        String akaResponse_fromSIM = telephonyManager.getIccAuthentication(appType, TelephonyManager.AUTHTYPE_EAP_AKA, akaChallenge_forSIM);

        // Identity parts: a '0' prefix, the IMSI, then a realm built from MNC, MCC and REALM.
        String rootNai = null;
        String MATCH_PREFIX = "0";
        String PRO_NET_STR = "@nai.epc.mnc";
        String REALM = ".3gppnetwork.org";
        String MCC = ".mcc";
        Log.d(TAG, "getRootNaiForEapAka()");
        String imsi = null;
        String operator = null;

        // For DSDS or DSDA the slot is mapped to its first subscription ID, falling back to the
        // invalid ID when no mapping exists; otherwise the default subscription is read.
        TelephonyManager.MultiSimVariants multiSimVariant = telephonyManager.getMultiSimConfiguration();
        boolean isDsDs = (multiSimVariant == TelephonyManager.MultiSimVariants.DSDS) || (multiSimVariant == TelephonyManager.MultiSimVariants.DSDA);
        if (isDsDs) {
            int[] subId = SubscriptionManager.getSubId(slotId);
            int subscriptionId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
            if (null != subId) {
                subscriptionId = subId[0];
            }
            imsi = telephonyManager.getSubscriberId(subscriptionId);
            operator = telephonyManager.getSimOperator(subscriptionId);
        } else {
            imsi = telephonyManager.getSubscriberId();
            operator = telephonyManager.getSimOperator();
        }
        // rootNai stays null when the IMSI or a 5-or-more-digit MCC/MNC is missing, and then no
        // response is built.
        if (imsi == null || imsi.isEmpty()) {
            Log.e(TAG, "[" + slotId + "] getRootNaiForEapAka: cannot get imsi, return directly");
        } else if (operator == null || operator.length() < 5) {
            Log.e(TAG, "[" + slotId + "] getRootNaiForEapAka: cannot get mccMnc, return directly");
        } else {
            int operatorLength = operator.length();
            // Example: operator "31026" gives mcc "310" and mnc "26", padded to "026"; a
            // six-character operator keeps its three-digit MNC unchanged.
            String mcc = operator.substring(0, 3);
            String mnc = operator.substring(3, operatorLength);
            if (operatorLength == 5) {
                // Pad a two-digit MNC to three digits
                mnc = MATCH_PREFIX + mnc;
            }
            rootNai = MATCH_PREFIX + imsi + PRO_NET_STR + mnc + MCC + mcc + REALM;
        }

        logDebug("[" + slotId + "]calculateAkaResponse: input: " + (akaResponse_fromSIM != null ? "<hidden>" : null));
        String akaResponse_forServer = null;
        // Both the SIM output and the identity are needed; if either is null the method returns
        // null.
        if (akaResponse_fromSIM != null && rootNai != null) {
            byte[] decodedResponse = null;
            try {
                decodedResponse = Base64.decode(akaResponse_fromSIM.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                System.out.println("Unsupported character set");
            }
            if (decodedResponse != null) {
                logDebug("[" + slotId + "]calculateAkaResponse: decoded: <hidden>");
                // Any first byte other than 0xDB is logged as a failed authentication and leaves
                // the result null.
                byte tag = decodedResponse[0];
                // 0xDB marks a successful authentication carrying RES, CK and IK
                if (tag == (byte) 0xDB) {
                    // After the tag, the SIM output is [len][RES][len][CK][len][IK]. Example: with
                    // 8-byte RES and 16-byte CK and IK, RES is at 2..9, CK length at 10, CK at
                    // 11..26, IK length at 27 and IK at 28..43.
                    int resLength = decodedResponse[1];
                    int ckLength = decodedResponse[resLength + 2];
                    int resCkLength = resLength + ckLength;
                    int ikLength = decodedResponse[resCkLength + 3];
                    byte[] res = new byte[resLength];
                    byte[] ck = new byte[ckLength];
                    byte[] ik = new byte[ikLength];
                    System.arraycopy(decodedResponse, 2, res, 0, resLength);
                    System.arraycopy(decodedResponse, resLength + 3, ck, 0, ckLength);
                    System.arraycopy(decodedResponse, resCkLength + 4, ik, 0, ikLength);
                    logDebug("[" + slotId + "]res:<hidden>");

                    // EAP header (8) + AT_RES header (4) + RES + AT_MAC (20)
                    int messageLength = resLength + 4 + 8 + 20;
                    // With an 8-byte RES the message is 8 + 4 + 8 + 20 = 40 bytes, the MAC
                    // attribute starts at 20 and its value at 24.
                    byte[] message = new byte[messageLength];
                    // Byte 1 echoes the request's identifier; bytes 6 and 7 stay zero.
                    message[1] = decodedChallenge[1];
                    // EAP code: Response
                    message[0] = 2;
                    // Total length goes in bytes 2 and 3, high byte first; 40 is written as 0x00,
                    // 0x28.
                    message[2] = (byte) (messageLength >> 8 & 0xff);
                    message[3] = (byte) (messageLength & 0xff);
                    message[4] = RFC4187_EAPTYPE;
                    message[5] = RFC4187_AKA_SUBTYPE_CHALLENGE;
                    // AT_RES
                    message[8] = 3;
                    message[9] = (byte) (resLength / 4 + 1 + (resLength % 4 == 0 ? 0 : 1));
                    // RES length in bits
                    int resBits = resLength * 8;
                    // An 8-byte RES is 64 bits, written as 0x00, 0x40.
                    message[10] = (byte) (resBits >> 8 & 0xff);
                    message[11] = (byte) (resBits & 0xff);
                    System.arraycopy(res, 0, message, 12, resLength);
                    int macOffset = resLength + 12;
                    // AT_MAC
                    message[macOffset] = 11;
                    // AT_MAC is 5 blocks: a 4-byte header and a 16-byte MAC field that is still
                    // zero when the HMAC is computed over the whole message.
                    message[macOffset + 1] = 5;

                    // MK = SHA1(Identity | IK | CK)
                    byte[] identity = rootNai.getBytes();
                    // The identity uses the platform default charset from getBytes(); IK is copied
                    // before CK to follow the key formula above.
                    byte[] keyInput = new byte[identity.length + ckLength + ikLength];
                    System.arraycopy(identity, 0, keyInput, 0, identity.length);
                    System.arraycopy(ik, 0, keyInput, identity.length, ikLength);
                    System.arraycopy(ck, 0, keyInput, identity.length + ikLength, ckLength);
                    byte[] masterKey = null;
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-1");
                        digest.update(keyInput);
                        masterKey = digest.digest();
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, "[" + slotId + "]getEapAkaMasterKey: exception-", e);
                    }
                    // The native call turns the 20-byte SHA-1 master key into the key that signs
                    // the message below.
                    byte[] authKey = getEapAkaAuthKey(masterKey);

                    byte[] mac;
                    try {
                        SecretKeySpec spec = new SecretKeySpec(authKey, "HmacSHA1");
                        Mac hmac = Mac.getInstance("HmacSHA1");
                        hmac.init(spec);
                        mac = hmac.doFinal(message);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, "[" + slotId + "]calculateRFC2104HMAC: NoSuchAlgorithmException- ", e);
                        mac = null;
                    } catch (InvalidKeyException e) {
                        Log.e(TAG, "[" + slotId + "]calculateRFC2104HMAC: InvalidKeyException- ", e);
                        mac = null;
                    }
                    logDebug("[" + slotId + "]mac is :<hidden>");
                    // Skips the 4-byte AT_MAC header; only the first 16 bytes of the 20-byte
                    // HMAC-SHA1 output are stored, filling the message to its end.
                    macOffset += 4;
                    System.arraycopy(mac, 0, message, macOffset, 16);
                    logDebug("[" + slotId + "]calculateAkaResponse: output(RFC4187): <hidden>");
                    // Encoded with NO_WRAP, as the request was decoded, so the result is a single
                    // line.
                    akaResponse_forServer = Base64.encodeToString(message, Base64.NO_WRAP);
                } else {
                    Log.e(TAG, "[" + slotId + "]calculateAkaResponse: EAP-AKA is failed, tag=" + (int) tag);
                }
            }
        }

        logDebug("[" + slotId + "]received aka-response from SIM: " + (akaResponse_fromSIM != null ? "<hidden>" : null));
        logDebug("[" + slotId + "]response aka-response to SES server: " + (akaResponse_forServer != null ? "<hidden>" : null));
        return akaResponse_forServer;
    }

    /**
     * Builds the identity exactly as getAkaResponse does, but with '@' written as %40 so it can
     * sit in a URL. It returns null when the IMSI is null or empty, or when the operator string is
     * null or shorter than five characters.
     */
    public static String getImsiEap(TelephonyManager telephonyManager, int slotId) {
        Log.d(TAG, "getImsiEapWithSlotId()");
        String imsi;
        String operator;

        TelephonyManager.MultiSimVariants multiSimVariant = telephonyManager.getMultiSimConfiguration();
        boolean isDsDs = (multiSimVariant == TelephonyManager.MultiSimVariants.DSDS) || (multiSimVariant == TelephonyManager.MultiSimVariants.DSDA);
        // Same slot-to-subscription lookup as in getAkaResponse, with the invalid ID used when the
        // slot has no subscription.
        if (isDsDs) {
            int[] subId = SubscriptionManager.getSubId(slotId);
            int subscriptionId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
            if (null != subId) {
                subscriptionId = subId[0];
            }
            imsi = telephonyManager.getSubscriberId(subscriptionId);
            operator = telephonyManager.getSimOperator(subscriptionId);
        } else {
            imsi = telephonyManager.getSubscriberId();
            operator = telephonyManager.getSimOperator();
        }
        if (imsi == null || imsi.isEmpty()) {
            Log.e(TAG, "[" + slotId + "] getImsiEap: cannot get imsi, return directly");
            return null;
        }
        if (operator == null || operator.length() < 5) {
            Log.e(TAG, "[" + slotId + "] getImsiEap: cannot get mccMnc, return directly");
            return null;
        }
        int operatorLength = operator.length();
        String mcc = operator.substring(0, 3);
        String mnc = operator.substring(3, operatorLength);
        if (operatorLength == 5) {
            // Pad a two-digit MNC to three digits
            mnc = "0" + mnc;
        }
        // '@' is URL-encoded as %40
        return "0" + imsi + "%40nai.epc.mnc" + mnc + ".mcc" + mcc + ".3gppnetwork.org";
    }

    private static void logDebug(String message) {
        Log.d(TAG, message);
    }

    /**
     * Implemented in the library loaded by the static block; it takes the SHA-1 master key and
     * returns the key used for HMAC-SHA1 in getAkaResponse.
     */
    public static native byte[] getEapAkaAuthKey(byte[] masterKey);
}
