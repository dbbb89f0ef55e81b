/*
 * Reads an entitlement XML file with a pull parser and collects one Characteristic per
 * characteristic element, filling it from the nested parm elements. The current characteristic and
 * its type attribute are carried across events, so each parm applies to the most recently opened
 * characteristic. That object joins the list only when its closing tag arrives. A missing file,
 * malformed XML or a read error all end with the list gathered so far, which may be empty.
 */
package carrier.entitlement;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class CarrierXmlParser {

    /**
     * Never returns null. The elements are Characteristic objects in the order their closing tags
     * appear.
     */
    public static List parseCharacteristics(String filepath) {
        ArrayList characteristics = new ArrayList();
        FileReader reader;
        try {
            reader = new FileReader(new File(filepath));
        } catch (FileNotFoundException ex) {
            Log.e("CarrierXmlParser", "Couldn't find xml file " + filepath);
            // An unreadable path is logged and gives an empty list instead of an exception.
            return characteristics;
        }

        // try-with-resources closes the reader on every exit, before either catch block runs.
        try (reader) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            int event = parser.getEventType();
            Characteristic currentCharacteristic = null;
            // The type is kept separately because a validity parm means different things for VERS
            // and TOKEN characteristics.
            String type = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if ("characteristic".equals(tag)) {
                            currentCharacteristic = new Characteristic();
                            // A characteristic without a type attribute gets a null type, so its
                            // validity parms are ignored.
                            type = parser.getAttributeValue(null, "type");
                            currentCharacteristic.setType(type);
                        } else if ("parm".equals(tag)) {
                            // A parm element outside any open characteristic is skipped.
                            if (currentCharacteristic != null) {
                                String name = parser.getAttributeValue(null, "name");
                                String value = parser.getAttributeValue(null, "value");
                                if ("version".equals(name)) {
                                    currentCharacteristic.setVersion(value);
                                } else if ("validity".equals(name)) {
                                    // For example, in a characteristic of type TOKEN, a parm named
                                    // validity with value 3600 sets tokenValidity, while the same
                                    // parm under VERS sets versionValidity.
                                    if ("VERS".equals(type)) {
                                        currentCharacteristic.setVersionValidity(value);
                                    } else if ("TOKEN".equals(type)) {
                                        currentCharacteristic.setTokenValidity(value);
                                    }
                                } else if ("token".equals(name)) {
                                    currentCharacteristic.setToken(value);
                                } else if ("AppID".equals(name)) {
                                    currentCharacteristic.setAppId(value);
                                } else if ("Name".equals(name)) {
                                    currentCharacteristic.setName(value);
                                } else if ("EntitlementStatus".equals(name)) {
                                    currentCharacteristic.setEntitlementStatus(value);
                                } else if ("MessageForIncompatible".equals(name)) {
                                    currentCharacteristic.setMessageForIncompatible(value);
                                } else if ("AddrStatus".equals(name)) {
                                    currentCharacteristic.setAddrStatus(value);
                                } else if ("TC_Status".equals(name)) {
                                    currentCharacteristic.setTcStatus(value);
                                } else if ("ProvStatus".equals(name)) {
                                    currentCharacteristic.setProvStatus(value);
                                } else if ("ServiceFlow_URL".equals(name)) {
                                    currentCharacteristic.setServiceFlowUrl(value);
                                } else if ("ServiceFlow_UserData".equals(name)) {
                                    currentCharacteristic.setServiceFlowUserData(value);
                                }
                            } else break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String tagEnd = parser.getName();
                        // Any other closing tag adds nothing. A characteristic whose closing tag
                        // never arrives is dropped.
                        if ("characteristic".equals(tagEnd) && currentCharacteristic != null) {
                            characteristics.add(currentCharacteristic);
                            currentCharacteristic = null;
                        } else {
                            break;
                        }
                        break;
                }
                // next() can throw XmlPullParserException, which ends the loop and returns the
                // partial list.
                event = parser.next();
            }
            return characteristics;
        } catch (XmlPullParserException e) {
            // Parse and read errors both return the partial list silently, so a caller cannot tell
            // a truncated file from a short one.
            return characteristics;
        } catch (IOException e) {
            return characteristics;
        }
    }
}
