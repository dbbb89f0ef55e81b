package app.deviceservice;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import app.deg.AkaAuthenticator;
import app.deg.ProvisioningConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The carrier service in this process, used when no trusted package hosts it. Requests name their
 * kind under "smf_request"; each is handled on a worker thread and answered on msg.replyTo with
 * the request Bundle and a JSON body. TelreLor requests run the DEG exchange against the DEG URL of
 * PreferenceStore and answer from the APPLICATION characteristic of the returned config.
 * Errors come back in the ErrorList format: 1 DEG authentication failed, 2 no TelreLor
 * application in the config, 10 unsupported request.
 */
public final class MessageService {
    public static final Forwarder forwarder = new Forwarder();
    static final String REQUEST_STATUS = "telrelor_status";
    static final String REQUEST_PROVISIONING = "telrelor_provisioning";
    static final String APP_ID = "TelreLor";
    private static MessageService instance;
    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private MessageService(Context context) {
        this.context = context;
    }

    public static final class Forwarder {
        public MessageService getInstance(Context context) {
            synchronized (MessageService.class) {
                if (instance == null) {
                    instance = new MessageService(context.getApplicationContext());
                }
                return instance;
            }
        }
    }

    public void enqueue(final Message msg) {
        worker.execute(() -> handle(msg));
    }

    private void handle(Message msg) {
        Bundle request = msg.getData();
        String kind = request.getString("smf_request");
        String body;
        if (REQUEST_STATUS.equals(kind) || REQUEST_PROVISIONING.equals(kind)) {
            body = telrelor(msg);
        } else {
            body = MessageFormatter.formatMessageFor(msg.replyTo, "replyTo", 10, "Unsupported request: " + kind);
        }
        Bundle data = new Bundle();
        data.putBundle("smf_original_request", request);
        data.putString("smf_response_body", body);
        Message reply = Message.obtain();
        reply.setData(data);
        try {
            msg.replyTo.send(reply);
        } catch (RemoteException ignored) {
        }
    }

    private String telrelor(Message msg) {
        PreferenceStore store = PreferenceStore.factory.get(context);
        Bundle seed = new Bundle();
        seed.putString("friendly_device_name", Build.MODEL);
        ProvisioningConfig config = AkaAuthenticator.Companion.authenticate(
                new AkaAuthenticator(context, store.getDegUrl()), seed);
        if (config == null) {
            return MessageFormatter.formatMessageFor(msg.replyTo, "replyTo", 1, "DEG authentication failed");
        }
        JSONObject app = config.getApplicationJson(APP_ID);
        if (app == null) {
            return MessageFormatter.formatMessageFor(msg.replyTo, "replyTo", 2, "No TelreLor application");
        }
        try {
            JSONObject section = new JSONObject()
                    .put("Status", app.optInt("Status", -3))
                    .put("AddrUpdate_URL", app.optString("AddrUpdate_URL"))
                    .put("AddrUpdate_POST_Data", app.optString("AddrUpdate_POST_Data"));
            return new JSONObject().put("TelreLor", section).toString();
        } catch (JSONException e) {
            return MessageFormatter.formatMessageFor(msg.replyTo, "replyTo", 2, "No TelreLor application");
        }
    }
}
