/*
 * Sends one stage-0 entitlement GET on a new OkHttp client with 30-second timeouts. It then passes
 * the response and the server API's lastErrorCode to the EntitlementHandler held by the
 * StageCallback.
 */
package com.eltador.ts43.entitlement;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import carrier.entitlement.ResponseCallback;

/**
 * Sends the stage-0 GET and routes the response. The callback must be a StageCallback, which holds
 * the stage.
 */
final class EntitlementGetTask implements Runnable {
    final EntitlementServerApi api;
    final ResponseCallback callback;

    EntitlementGetTask(EntitlementServerApi api, ResponseCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Locking the EntitlementServerApi class keeps any other task holding the same lock from
        // running between this send and the reads of lastErrorCode and wapConnectivity below,
        // across all handlers.
        synchronized (EntitlementServerApi.class) {
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            TimeUnit unit = TimeUnit.SECONDS;
            // One value serves for connect, read and write.
            builder.connectTimeout(30, unit);
            builder.readTimeout(30, unit);
            builder.writeTimeout(30, unit);
            OkHttpClient client = builder.build();
            Response response = EntitlementServerApi.sendHttpRequest(api, client);
            // With a null callback the request is still sent, but the response is handed to no
            // handler.
            if (callback != null) {
                Log.d("EntitlementServerApi", "execute: callback the response");
                int httpEapCode = api.lastErrorCode;
                boolean wapConnectivityFound = api.wapConnectivity;
                // Hand the response to the handler according to the stage of the request
                StageCallback stageCallback = (StageCallback) callback;
                // The cast above throws ClassCastException for any ResponseCallback that is not a
                // StageCallback.
                EntitlementHandler handler = stageCallback.owner;
                switch (stageCallback.stage) {
                    case 0:
                        // At stage 0, a set wapConnectivity flag skips the AKA step and treats
                        // this reply as the final payload. Otherwise onEntitlementCheckResponse
                        // computes the AKA answer and starts stage 1.
                        if (wapConnectivityFound) {
                            handler.handleEapPayloadResponse(response, httpEapCode);
                            break;
                        }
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
