package com.eltador.ts43.entitlement;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

import carrier.entitlement.ResponseCallback;

/**
 * Sends the stage-1 POST with body and token, then routes the reply by StageCallback.stage: 0 goes
 * to the check handler, any other value to payload handling.
 */
final class EntitlementPostTask implements Runnable {
    final EntitlementServerApi api;
    final JSONObject body;
    final String token;
    final ResponseCallback callback;

    EntitlementPostTask(EntitlementServerApi api, JSONObject body,
                        String token, ResponseCallback callback) {
        this.api = api;
        this.body = body;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // This is the same class lock as in EntitlementGetTask, so posts and gets never overlap
        // and handler callbacks run one at a time.
        synchronized (EntitlementServerApi.class) {
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            TimeUnit unit = TimeUnit.SECONDS;
            // One value serves for connect, read and write.
            builder.connectTimeout(30, unit);
            builder.readTimeout(30, unit);
            builder.writeTimeout(30, unit);
            OkHttpClient client = builder.build();
            Response response = EntitlementServerApi.sendEapPayloadRequest(api, client, body, token);
            if (callback != null) {
                Log.d("EntitlementServerApi", "execute: callback the response");
                int httpEapCode = api.lastErrorCode;
                // Hand the response to the handler according to the stage of the request
                StageCallback stageCallback = (StageCallback) callback;
                EntitlementHandler handler = stageCallback.owner;
                switch (stageCallback.stage) {
                    case 0:
                        EntitlementHandler.onEntitlementCheckResponse(handler, response, httpEapCode);
                        break;
                    default:
                        handler.handleEapPayloadResponse(response, httpEapCode);
                        break;
                }
            }
        }
    }
}
