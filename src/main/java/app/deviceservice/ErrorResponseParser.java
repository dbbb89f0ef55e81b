/*
 * Rebuilds an ErrorList from a reply object in array order. A null object, an absent or non-array
 * "errors" value, or entries that aren't objects give fewer or no errors instead of failing.
 */
package app.deviceservice;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the "errors" array that ErrorList writes. Entries without a numeric code are skipped.
 */
public final class ErrorResponseParser {

    public static ErrorList parseErrors(JSONObject json) {
        ErrorList list = new ErrorList();
        JSONArray array = json == null ? null : json.optJSONArray("errors");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null && entry.opt("code") instanceof Number) {
                    // A missing message becomes the empty string.
                    list.addError(entry.optInt("code"), entry.optString("message", ""));
                }
            }
        }
        return list;
    }
}
