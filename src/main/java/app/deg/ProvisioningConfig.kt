/*
 * Parses a provisioning XML document into characteristic elements, each with a type and parm
 * name/value pairs, and answers lookups by type and AppID. loadXml must run first: it stores an
 * encrypted copy of the document, clears earlier results and walks the document with a pull
 * parser. During that walk, handleStartTag fills the current characteristic and its end tag adds
 * it to the list. Parms named token are encrypted as they are read and decrypted by getValue and
 * getApplicationJson.
 */
package app.deg

import android.content.Context
import android.util.Xml
import com.evdaro.ms.smf.internal.util.EncryptionUtils
import com.evdaro.ms.smf.internal.util.Logger
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

/**
 * A helper class for encrypting, decrypting, and storing provisoning data.
 */
class ProvisioningConfig(context: Context) {

    /**
     * Only the application context is kept, so this object does not hold on to the passed context.
     */
    val context: Context = context.applicationContext
    private val characteristics = ArrayList<Characteristic>()
    /**
     * Encrypted copy of the last document given to loadXml, set before parsing, so it is kept even
     * when parsing fails.
     */
    var xml: String? = null
    /**
     * The characteristic being filled between its start and end tags; null outside one.
     */
    private var currentCharacteristic: Characteristic? = null

    companion object {
        private val logTag = "SMF_${ProvisioningConfig::class.java.simpleName}"
    }

    //
    // Searches for characteristic/parm values by type and appId. Returns null for not found or if
    // the type parameter is empty.
    //
    private fun findParms(type: String, appId: String?): HashMap<String, String>? {
        if (type.isEmpty()) {
            return null
        }
        // The first characteristic with the type wins, and when appId is given its AppID parm must
        // also match. With two APPLICATION entries whose AppIDs are a and b, appId b returns the
        // second, while a null appId returns the first.
        for (c in characteristics) {
            if (c.type == type) {
                val parms = c.parms
                for (key in parms.keys) {
                }
                if (!(appId.isNullOrEmpty()) && parms["AppID"] != appId) {
                    continue
                }
                return parms
            }
        }
        return null
    }

    //
    // Parses an xml doc using the pull parser.
    //
    private fun parseDocument(parser: XmlPullParser): Boolean {
        // Returns true only on reaching END_DOCUMENT. Any exception is logged and returns false,
        // leaving the characteristics already closed in the list.
        var eventType: Int
        try {
            eventType = parser.eventType
        } catch (e: Exception) {
            Logger.log(logTag, e)
            return false
        }
        while (true) {
            try {
                when (eventType) {
                    XmlPullParser.END_DOCUMENT -> return true
                    XmlPullParser.START_TAG -> handleStartTag(parser)
                    XmlPullParser.END_TAG -> {
                        // A characteristic is added only when its end tag is seen, so one still
                        // open at the end of the document is dropped.
                        if ("characteristic".equals(parser.name, ignoreCase = true)) {
                            if (null != currentCharacteristic) {
                                characteristics.add(currentCharacteristic!!)
                            }
                            currentCharacteristic = null
                        }
                    }
                    else -> parser.name
                }
            } catch (e: Exception) {
                Logger.log(logTag, e)
                return false
            }
            eventType = XmlPullParser.IGNORABLE_WHITESPACE
            try {
                eventType = parser.next()
            } catch (e: XmlPullParserException) {
                Logger.log(logTag, e)
                return false
            } catch (e: Exception) {
                Logger.log(logTag, e)
                return false
            }
        }
    }

    //
    // Handles a start tag within the xml document.
    //
    private fun handleStartTag(parser: XmlPullParser) {
        // A nested characteristic start replaces the current one, and after the inner end tag
        // current is null. So the outer element is never added, and later parms of it are dropped,
        // as is any parm outside a characteristic.
        var name = parser.name
        when {
            "characteristic".equals(name, ignoreCase = true) -> currentCharacteristic = Characteristic(
                parser.getAttributeValue(null, "type"))
            "parm".equals(name, ignoreCase = true) -> {
                var key = parser.getAttributeValue(null, "name")
                var value = parser.getAttributeValue(null, "value")
                // Token values stay encrypted in memory; getValue and getApplicationJson decrypt
                // them on the way out.
                if ("token" == key) {
                    value = EncryptionUtils.encrypt(context, value)
                }
                val parms = currentCharacteristic?.parms
                parms?.put(key, value)
            }
        }
    }

    /**
     * Returns the parms value for the specified type, appId using the specified key.
     */
    fun getValue(type: String, appId: String?, key: String): String? {
        // Returns null for an empty key, an unmatched type or AppID, or a missing key.
        if (key.isEmpty()) {
            return null
        }
        var params = findParms(type, appId)
        if (null == params) {
            return null
        } else if (params.containsKey(key)) {
            var returnValue = params[key]
            if ("token" == key) {
                returnValue = EncryptionUtils.decrypt(context, returnValue)
            }
            return returnValue
        } else {
            return null
        }
    }

    /**
     * Returns the json object of application parms for the specified app id.
     */
    fun getApplicationJson(appId: String?): JSONObject? {
        if ("APPLICATION".isEmpty()) {
            return null
        } else {
            // Builds a JSON object of every parm of the first matching APPLICATION characteristic,
            // AppID included; a pair that JSONObject.put rejects is logged and skipped.
            val parms = findParms("APPLICATION", appId)
                ?: return null
            val json = JSONObject()
            for ((key, value) in parms.entries) {
                try {
                    var finalValue = value
                    if ("token" == key) {
                        finalValue = EncryptionUtils.decrypt(context, value)
                    }
                    json.put(key, finalValue)
                } catch (ex: JSONException) {
                    Logger.log(logTag, ex)
                }
            }
            return json
        }
    }

    /**
     * Loads the provisioning config from an xml document.
     */
    fun loadXml(xml: String?): Boolean {
        // Returns false for null or empty input without touching earlier results.
        if (null == xml || xml.isEmpty()) {
            return false
        }
        var input: InputStream? = null
        try {
            this.xml = EncryptionUtils.encrypt(context, xml)
            // Earlier results are cleared before parsing, so a failed parse keeps only the
            // characteristics closed before the failure.
            characteristics.clear()
            input = ByteArrayInputStream(xml.toByteArray(Charset.forName("UTF-8")))
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(input, null)
            // nextTag moves to the root start tag, so parseDocument begins on a START_TAG event.
            parser.nextTag()
            return parseDocument(parser)
        } catch (e: Exception) {
            // Any exception from encryption, parser setup or nextTag is logged and the method
            // returns false; the stream is closed in every case.
            Logger.log(logTag, e)
        } finally {
            try {
                if (null != input) {
                    input.close()
                }
            } catch (ex: IOException) {
                Logger.log(logTag, ex)
            }
        }
        return false
    }
}
