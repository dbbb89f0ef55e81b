/*
 * Reads data from the SIM card and runs USIM authentication through TelephonyManager. Every public
 * method is synchronized on the instance, so only one card exchange runs at a time.
 * readTransparentFile and readFileInApp pass the same gate before touching the card: a telephony
 * service, the MODIFY_PHONE_STATE check, no other package reported by PermissionChecker, and a
 * present card. readFileInApp opens a logical channel on the given application, selects the file,
 * reads its parsed descriptor to choose a transparent or record read, and closes the channel in
 * finally. Both read methods return hex with the trailing status word removed, or null on any
 * failed step.
 */
package com.evdaro.ms.smf.internal.util

import android.content.Context
import android.telephony.IccOpenLogicalChannelResponse
import android.telephony.TelephonyManager

class SimCardReader(context: Context) {

    /**
     * Holding the application context means the reader does not keep a passed-in activity alive.
     */
    private val context: Context = context.applicationContext
    /**
     * Null when the service is unavailable, and each method then returns null at once.
     */
    private val telephony: TelephonyManager? = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    @Synchronized
    fun readTransparentFile(fileId: Int, path: String): String? {
        val manager = telephony ?: return null

        if (!PermissionChecker.hasPermission(context, "android.permission.MODIFY_PHONE_STATE", true)) {
            return null
        }

        val trustedPackage = PermissionChecker.findTrustedPackage(context)
        // A reported package other than this app blocks the read, while a null or empty result
        // lets it proceed.
        if (!trustedPackage.isNullOrEmpty() && trustedPackage != context.packageName) {
            return null
        }

        if (!manager.hasIccCard()) {
            return null
        }

        // Select file
        val selectResponse = manager.iccExchangeSimIO(fileId, 0xC0, 0, 0, 15, path)
        if (selectResponse == null) {
            return null
        }
        if (!ResponseParser.isSuccessStatus(EncryptionUtils.toHex(selectResponse))) {
            return null
        }

        // Get file size
        val fileLength = ((selectResponse[2].toInt() and 0xFF) shl 8) + (selectResponse[3].toInt() and 0xFF)

        // Read file
        val readResponse = manager.iccExchangeSimIO(fileId, 0xB0, 0, 0, fileLength, path)
        if (readResponse == null) {
            return null
        }
        // The final two bytes of the reply are the status word, which is dropped before hex
        // encoding.
        if (!ResponseParser.isSuccessStatus(EncryptionUtils.toHex(readResponse))) {
            return null
        }

        // Remove status bytes
        return EncryptionUtils.toHex(readResponse.copyOfRange(0, readResponse.size - 2))
    }

    @Synchronized
    fun readFileInApp(recordNumber: Int, aid: String, fileId: String): String? {
        // Set only after the final read succeeds, so an exception or a failed status leaves it
        // null.
        var result: String? = null

        if (aid.isEmpty()) {
            return null
        }
        if (fileId.isEmpty()) {
            return null
        }

        val manager = telephony ?: return null

        if (!PermissionChecker.hasPermission(context, "android.permission.MODIFY_PHONE_STATE", true)) {
            return null
        }

        val trustedPackage = PermissionChecker.findTrustedPackage(context)
        if (!trustedPackage.isNullOrEmpty() && trustedPackage != context.packageName) {
            return null
        }

        if (!manager.hasIccCard()) {
            return null
        }

        // Stays -1 until the open call returns, so the finally block does not close a channel when
        // none was obtained.
        var channelHandle = -1

        try {
            val channelResponse: IccOpenLogicalChannelResponse? = manager.iccOpenLogicalChannel(aid, 0x00)
            if (channelResponse == null) {
                return null
            }

            channelHandle = channelResponse.channel
            if (!ResponseParser.isSuccessStatus(EncryptionUtils.toHex(channelResponse.selectResponse))) {
                return null
            }

            // Select
            var response: String = manager.iccTransmitApduLogicalChannel(channelHandle, 0, 0xA4, 0, 4, fileId.length / 2, fileId)
            // A four-digit reply is a bare status word; for 61xx the second byte gives the length
            // used in the follow-up command, and 6Cxx repeats the select.
            if (response.isNotEmpty() && response.length == 4) {
                val data = EncryptionUtils.hexToBytes(response)
                if (data != null && data.size >= 2) {
                    when (data[0]) {
                        // A reply of 6110 makes the follow-up ask for 16 bytes.
                        0x61.toByte() -> response = manager.iccTransmitApduLogicalChannel(channelHandle, 0, 0xC0, 0, 0, data[1].toInt() and 0xFF, null)
                        // The repeated select is sent unchanged, with its length field taken from
                        // the hex id: "6F07" has four characters and gives 2.
                        0x6C.toByte() -> response = manager.iccTransmitApduLogicalChannel(channelHandle, 0, 0xA4, 0, 4, fileId.length / 2, fileId)
                    }
                }
            }
            // Checks the last reply, whether it came from the first select, the follow-up or the
            // repeat.
            if (!ResponseParser.isSuccessStatus(response)) {
                return null
            }

            // Parse response
            val tlv = ResponseParser.parseTlvData(response)
            // Null when the reply cannot be parsed as TLV data, which ends the read.
            if (tlv == null) {
                return null
            }

            // Check if transparent file
            val transparentFile = !tlv.isRecordBased()

            val data: String = (
                // Transparent read
                if (transparentFile) {
                    // Reads from offset 0 for the size the descriptor reports.
                    manager.iccTransmitApduLogicalChannel(channelHandle, 0, 0xB0, 0, 0, tlv.getFileSize(), null)
                }
                // Record read
                else {
                    // Record count and record size from the descriptor (tag 0x82)
                    if (tlv.isRecordBased()) {
                        val format = tlv.values[0x82] as ByteArray?
                        if (format != null && format.size >= 5) {
                            val recordCount = format[4]
                        }
                    }
                    if (tlv.isRecordBased()) {
                        val format = tlv.values[0x82] as ByteArray?
                        if (format != null && format.size >= 4) {
                            val recordSize = EncryptionUtils.toHex(format.copyOfRange(2, 4)).toInt(16)
                        }
                    }

                    // Record number (defaults to 1)
                    val record = if (recordNumber < 0) { 1 } else { recordNumber }

                    // A negative record number, as readFile passes, becomes record 1.
                    manager.iccTransmitApduLogicalChannel(channelHandle, 0, 0xB2, record, 4, 0, null)
                }
            )

            // Validate
            if (ResponseParser.isSuccessStatus(data)) {
                // Drops the last four hex characters, the status word, so "AABB9000" becomes
                // "AABB".
                result = data.substring(0, data.length - 4)
            }

        } catch (e: Exception) {
            // Errors are logged and not rethrown, so the caller gets null.
            Logger.log(TAG, e)
        } finally {
            // Runs on every exit path, including the early null returns inside the try block.
            if (channelHandle > 0) {
                manager.iccCloseLogicalChannel(channelHandle)
            }
        }

        return result
    }

    @Synchronized
    fun authenticate(data: String?): String? {
        val manager = telephony ?: return null
        if (!manager.hasIccCard()) {
            return null
        }

        try {
            // Without READ_PRIVILEGED_PHONE_STATE, no request is made and the method returns null.
            if (PermissionChecker.hasPermission(context, "android.permission.READ_PRIVILEGED_PHONE_STATE", true)) {
                // Passes data unchanged as the EAP-AKA challenge to the USIM application and
                // returns the card's answer as given.
                return manager.getIccAuthentication(
                    TelephonyManager.APPTYPE_USIM,
                    TelephonyManager.AUTHTYPE_EAP_AKA,
                    data
                )
            }
        } catch (e: Exception) {
            Logger.log(TAG, e)
        }

        return null
    }

    @Synchronized
    fun readFile(aid: String, fileId: String): String? {
        // Passing -1 reads record 1 when the file is record-based; transparent files ignore the
        // record number.
        return readFileInApp(-1, aid, fileId)
    }

    companion object {
        private val TAG = "SMF_${SimCardReader::class.java.simpleName}"

        /**
         * Exposes ResponseParser as a static field for Java callers.
         */
        @JvmField
        val responses = ResponseParser
    }
}
