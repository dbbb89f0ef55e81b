/*
 * Posts one JSON request per call to the E911 address server and turns the reply into listener
 * callbacks. queryAddress, addAddress and updateAddress all go through send, which writes the
 * request type and this line's number into the TokenRequest, posts the body and returns parsed
 * JSON only on HTTP 200. Any other outcome returns null and reports onNetworkError with the
 * status, or with -1 when no status was read, unless cancelRequest ran in the meantime. The
 * connection field is shared with cancelRequest so that another caller can disconnect a call in
 * flight.
 */
package client;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import login.Address;
import login.MdnReader;
import login.RequestPair;
import login.ResultInfo;
import login.TokenRequest;

/**
 * Queries, adds and updates the E911 address of this line's MDN on the address server. Each call
 * posts the request as JSON and blocks until the answer is handed to the listener. The server URL is
 * the global setting e911_address_server_url.
 */
public final class E911AddressClient {
    private final Context context;
    private final int subId;
    /**
     * Set only while send runs; it is volatile because cancelRequest reads it from whichever
     * thread calls it.
     */
    private volatile HttpURLConnection connection;
    /**
     * Cleared at the start of each send, so a cancel silences only the request in flight, not
     * later ones.
     */
    private volatile boolean cancelled;

    public E911AddressClient(Context context, int subId) {
        this.context = context;
        this.subId = subId;
    }

    public final void queryAddress(AddressResponseListener listener) {
        TokenRequest request = new TokenRequest();
        JSONObject response = send("query", request, listener);
        if (response != null) {
            // The server's address is stored back into the request so that the listener gets both
            // in one RequestPair; a missing "address" object leaves it null.
            request.address = toAddress(response.optJSONObject("address"));
            listener.onQueryAddressResponse(new RequestPair(toResult(response), request));
        }
    }

    public final void addAddress(TokenRequest request, AddressResponseListener listener) {
        addOrUpdate("add", request, listener);
    }

    public final void updateAddress(TokenRequest request, AddressResponseListener listener) {
        addOrUpdate("update", request, listener);
    }

    /**
     * Drops the request in flight; its listener hears nothing more.
     */
    public final void cancelRequest() {
        this.cancelled = true;
        // Read into a local once, because send may null the field between the check and the
        // disconnect.
        HttpURLConnection current = this.connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void addOrUpdate(String type, TokenRequest request, AddressResponseListener listener) {
        JSONObject response = send(type, request, listener);
        if (response != null) {
            ArrayList suggestions = new ArrayList();
            JSONArray list = response.optJSONArray("suggestions");
            // A missing "suggestions" array gives an empty list; an entry that isn't an object
            // adds a null element.
            for (int i = 0; list != null && i < list.length(); i++) {
                suggestions.add(toAddress(list.optJSONObject(i)));
            }
            listener.onAddUpdateAddressResponse(new ResultInfo(toResult(response), request, suggestions));
        }
    }

    private JSONObject send(String type, TokenRequest request, AddressResponseListener listener) {
        this.cancelled = false;
        request.reqType = type;
        // The MDN is fetched again on every call, replacing any mobileNumber the caller set.
        request.mobileNumber = MdnReader.getMdn(this.context, this.subId);
        String url = Settings.Global.getString(this.context.getContentResolver(), "e911_address_server_url");
        // Stays -1 if the request fails before a response code is read, and onNetworkError then
        // receives -1.
        int status = -1;
        try {
            JSONObject body = new JSONObject().put("reqType", type).put("isPartialValidation", request.partialValidation)
                    .put("mdn", request.mobileNumber).put("imei", request.imei).put("uuid", request.uuid);
            if (request.address != null) {
                Address address = request.address;
                body.put("address", new JSONObject().put("houseNumber", address.houseNumber).put("road", address.road)
                        .put("location", address.location).put("city", address.city).put("state", address.state)
                        .put("zip", address.zip).put("country", address.country));
            }
            // Without the global setting, the built-in default URL is used.
            this.connection = (HttpURLConnection) new URL(url != null ? url : "https://e911.address.example/address").openConnection();
            this.connection.setRequestMethod("POST");
            this.connection.setDoOutput(true);
            this.connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = this.connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = this.connection.getResponseCode();
            // Any other status, such as 404, skips the body and falls through to onNetworkError
            // with that status.
            if (status == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = this.connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Copies until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                }
                // A 200 reply that isn't valid JSON throws JSONException and ends in
                // onNetworkError(200).
                return new JSONObject(text.toString("UTF-8"));
            }
        } catch (IOException | JSONException e) {
            Log.e("E911AddressClient", type + " failed: " + e);
        } finally {
            // Cleared on every path, so a later cancelRequest cannot disconnect a finished call.
            this.connection = null;
        }
        if (!this.cancelled) {
            listener.onNetworkError(status);
        }
        return null;
    }

    private static ResultInfo toResult(JSONObject response) {
        ResultInfo result = new ResultInfo();
        // Missing fields become empty strings, because optString defaults to "".
        result.code = response.optString("code");
        result.level = response.optString("level");
        result.message = response.optString("msg");
        return result;
    }

    private static Address toAddress(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new Address(json.optString("houseNumber"), json.optString("road"), json.optString("location"),
                json.optString("city"), json.optString("state"), json.optString("zip"), json.optString("country"));
    }
}
