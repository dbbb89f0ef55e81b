/*
 * Collects numbered error entries and serializes them as one JSON object in the layout
 * ErrorResponseParser reads back. toString keeps insertion order: addError(5, "x") gives an errors
 * array with one object holding code 5 and message "x".
 */
package app.deviceservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error format of service replies: {"errors":[{"code":int,"message":string}, ...]}.
 */
public final class ErrorList {
    private final List<Error> errors = new ArrayList<>();

    public void addError(int code, String message) {
        errors.add(new Error(code, message));
    }

    public List<Error> getErrors() {
        // Returns the live list, not a copy, so changes made through it show up in toString.
        return errors;
    }

    @Override
    public String toString() {
        JSONArray array = new JSONArray();
        try {
            for (Error error : errors) {
                array.put(new JSONObject().put("code", error.code).put("message", error.message));
            }
            return new JSONObject().put("errors", array).toString();
        } catch (JSONException e) {
            // If building the JSON throws, the result is an empty error list.
            return "{\"errors\":[]}";
        }
    }

    public static final class Error {
        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
