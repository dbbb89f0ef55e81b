package app.deviceservice;

import android.content.Context;
import android.os.Message;

import app.auth.token.AccessToken;

import java.util.List;

import org.json.JSONObject;

/**
 * The TelreLor (Wi-Fi calling) services helper. Its requests go through SmfClient and come back
 * as {"TelreLor":{"Status":..,"AddrUpdate_URL":..,"AddrUpdate_POST_Data":..}} or as an error list.
 * Status codes: -3 unknown or no reply, -2 client forbidden, -1 token invalid, 0 enabled,
 * 1 needs attention, 2 incompatible.
 */
public final class TelreLorService {
    /**
     * Serializes construction of helpers.
     */
    public static final EmptyTag constructionLock = new EmptyTag();
    private final SmfClient connector;

    public TelreLorService(Context context) {
        this.connector = SmfClient.getInstance(context);
    }

    public SmfClient getConnector() {
        return connector;
    }

    public int getStatus() {
        return checkStatus(null);
    }

    /**
     * Error code 5 maps to client forbidden and 6 to token invalid; other errors, a missing reply
     * or a reply without a status give unknown.
     */
    public int checkStatus(AccessToken token) {
        JSONObject reply = send(MessageService.REQUEST_STATUS);
        if (reply == null) {
            return -3;
        }
        if (reply.has("errors")) {
            List<ErrorList.Error> errors = ErrorResponseParser.parseErrors(reply).getErrors();
            if (errors.isEmpty()) {
                return -3;
            }
            switch (errors.get(0).getCode()) {
                case 5:
                    return -2;
                case 6:
                    return -1;
                default:
                    return -3;
            }
        }
        JSONObject section = reply.optJSONObject("TelreLor");
        return section == null ? -3 : section.optInt("Status", -3);
    }

    /**
     * Returns the reply, either form, or null when no reply came.
     */
    public JSONObject fetchProvisioning(AccessToken token) {
        return send(MessageService.REQUEST_PROVISIONING);
    }

    private JSONObject send(String kind) {
        Message msg = connector.createRequestMessage();
        msg.getData().putString("smf_request", kind);
        return connector.sendRequest(msg);
    }
}
