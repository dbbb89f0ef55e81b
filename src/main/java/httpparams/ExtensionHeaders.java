/*
 * Collects extension headers in sorted key order and renders them one line per header.
 */
package httpparams;

import java.util.Iterator;
import java.util.Map;

public final class ExtensionHeaders extends OrderedStringMap {
    /**
     * Each entry becomes key:value followed by the platform line separator. The result ends with a
     * separator and is empty when there are no entries.
     */
    public final String toHeaderString() {
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder stringbuilder = new StringBuilder();
        String key;
        String value;
        for (Iterator<Map.Entry<String, String>> iterator = entries.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            key = entry.getKey();
            value = entry.getValue();
            stringbuilder.append(key);
            stringbuilder.append(":");
            stringbuilder.append(value);
            stringbuilder.append(lineSeparator);
        }
        return new String(stringbuilder);
    }

    /**
     * Ignores a null value, and any key that does not start with x-spr after lower-casing but
     * before trimming. " X-Spr-Id" is dropped, while "X-Spr-Id " is stored as x-spr-id. A later
     * value for the same key replaces the earlier one.
     */
    public final void addHeader(String key, String value) {
        if (value != null) {
            key = key.toLowerCase();
            if (key.startsWith("x-spr")) {
                key = key.trim();
                value = value.trim();
                if (key != null && value != null) {
                    key = key.toLowerCase();
                    entries.put(key.trim(), value.trim());
                }
            }
        }
    }
}
