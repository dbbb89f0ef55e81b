/*
 * Turns address-server replies into actions on E911AddressActivity, branching on the result code,
 * the activity's current E911 state and the action of the intent that started the activity. Codes
 * "00000" and "0" count as success. On activation, success configures the number from the reply,
 * broadcasts a response and finishes; for E911 update actions it posts handler messages instead.
 * Codes 13025, 13027 and 13028 lead to suggestion or save-anyway messages, depending on state.
 * Other codes go to the activity's shared error handling, and network failures go to
 * handleNetworkError.
 */
package com.eltador.vzw.settings.wfc.ui;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import login.RequestPair;
import login.ResultInfo;

final class AddressResponseHandler
        implements client.AddressResponseListener {
    final E911AddressActivity activity;

    AddressResponseHandler(E911AddressActivity addressactivity) {
        super();
        activity = addressactivity;
    }

    @Override
    public final void onAddUpdateAddressResponse(ResultInfo resultinfo) {
        Log.d("OP12E911AddressActivity", "onAddUpdateAddressResponse");
        Log.d("OP12E911AddressActivity", (new StringBuilder())
                .append("mCurrentState: ").append(activity.mCurrentState).toString());
        Log.d("OP12E911AddressActivity", (new StringBuilder())
                .append("errCode: ")
                .append((String) ((ResultInfo) resultinfo.code).code)
                .toString());
        // The code string is read from the ResultInfo held in resultinfo.code. resultinfo.level is
        // cast to the TokenRequest whose number and address are used below.
        if ("00000".equalsIgnoreCase((String) ((ResultInfo) resultinfo.code).code) || "0".equalsIgnoreCase((String) ((ResultInfo) resultinfo.code).code)) {
            
            
            // After a successful add or update, activation broadcasts true and posts message 3
            // with arg 0. Update actions post message 3 with arg 1. Any other action skips both.
            if ("com.eltador.intent.action.ACTIVATE_WFC_REQ".equals(activity.getIntent().getAction())) {
                E911AddressActivity.configureMdn(activity, ((login.TokenRequest) resultinfo.level).mobileNumber);
                E911AddressActivity.broadcastResponse(activity, true);
                activity.mHandler.sendMessage(activity.mHandler.obtainMessage(3, 0, -1));
            } else if ("com.eltador.intent.action.WFC_UPDATE_E911".equals(activity.getIntent().getAction())
                    || "com.eltador.intent.action.WFC_UPDATE_E911_REQ".equals(activity.getIntent().getAction())) {
                activity.mHandler.sendMessage(activity.mHandler.obtainMessage(3, 1, -1));
            }
            
            // This runs for every successful add or update, whatever the intent action.
            activity.finish();
        } else if ("13028".equalsIgnoreCase((String) ((ResultInfo) resultinfo.code).code) || "13025".equalsIgnoreCase((String) ((ResultInfo) resultinfo.code).code) || "13027".equalsIgnoreCase((String) ((ResultInfo) resultinfo.code).code)) {
            // The address is stored before the state check, so the activity keeps it even when
            // neither state matches and no message is sent.
            activity.mAddress = ((login.TokenRequest) resultinfo.level).address;
            if (E911AddressActivity.E911States.STATE_E911_USER_INTERACTION == activity.mCurrentState) {
                // A null or empty suggestion list posts message 0 with arg 2 and the address. A
                // non-empty list, for example two entries, is kept in mSuggestedAddresses, and the
                // whole ResultInfo is sent with arg 3.
                if ((ArrayList) resultinfo.message == null || ((ArrayList) resultinfo.message).size() == 0) {
                    activity.mHandler.sendMessage(activity.mHandler.obtainMessage(0, 2, -1, ((login.TokenRequest) resultinfo.level).address));
                } else {
                    activity.mSuggestedAddresses = (ArrayList) resultinfo.message;
                    activity.mHandler.sendMessage(activity.mHandler.obtainMessage(0, 3, -1, resultinfo));
                }
            } else if (E911AddressActivity.E911States.STATE_E911_SAVE_ANYWAY == activity.mCurrentState) {
                // In the save-anyway state these codes post arg 5 with the address, without
                // looking at any suggestions.
                activity.mHandler.sendMessage(activity.mHandler.obtainMessage(0, 5, -1, ((login.TokenRequest) resultinfo.level).address));
            }
        } else {
            // Passes the inner result and the submitted address.
            E911AddressActivity.handleErrorResponse(activity, (ResultInfo) resultinfo.code, ((login.TokenRequest) resultinfo.level).address);
        }
    }

    @Override
    public final void onNetworkError(int errorCode) {
        Log.d("OP12E911AddressActivity", "onNetworkError: " + errorCode);

        E911AddressActivity.handleNetworkError(activity);
    }

    @Override
    public final void onQueryAddressResponse(RequestPair requestpair) {
        Log.d("OP12E911AddressActivity", "onQueryAddressResponse");
        Log.d("OP12E911AddressActivity", (new StringBuilder())
                .append("mCurrentState: ").append(activity.mCurrentState).toString());
        Log.d("OP12E911AddressActivity", (new StringBuilder())
                .append("errCode: ").append((String) requestpair.result.code).toString());
        Log.d("OP12E911AddressActivity", (new StringBuilder())
                .append("user address: ").append(requestpair.request.address).toString());
        Intent intent = activity.getIntent();
        Log.d("OP12E911AddressActivity", (new StringBuilder())
                .append("intent is: ").append(intent.getAction()).toString());
        // Query success differs from add/update success. Activation broadcasts false and finishes
        // here. Update actions post message 2 with arg 0 and the address, and leave the activity
        // open.
        if ("00000".equalsIgnoreCase((String) requestpair.result.code) || "0".equalsIgnoreCase((String) requestpair.result.code)) {

            Log.d("OP12E911AddressActivity", "query success");
            if ("com.eltador.intent.action.ACTIVATE_WFC_REQ".equals(intent.getAction())) {
                Log.d("OP12E911AddressActivity", "configureMdn --- ");
                E911AddressActivity.configureMdn(activity, requestpair.request.mobileNumber);
                Log.d("OP12E911AddressActivity", "broadcastResponse --- ");
                E911AddressActivity.broadcastResponse(activity, false);
                Log.d("OP12E911AddressActivity", "SHOW_TOAST --- ");
                activity.mHandler.sendMessage(activity.mHandler.obtainMessage(3, 0, -1));
                Log.d("OP12E911AddressActivity", "finish E911AddressActivity");
                activity.finish();
            } else if ("com.eltador.intent.action.WFC_UPDATE_E911".equals(intent.getAction())
                    || "com.eltador.intent.action.WFC_UPDATE_E911_REQ".equals(intent.getAction())) {
                activity.mHandler.sendMessage(activity.mHandler.obtainMessage(2, 0, -1, requestpair.request.address));
            }
            
        } else if ("13019".equalsIgnoreCase((String) requestpair.result.code)) {
            if ("com.eltador.intent.action.ACTIVATE_WFC_REQ".equals(intent.getAction())) {
                activity.mHandler.sendMessage(activity.mHandler.obtainMessage(2, 1, -1, requestpair.request.address));
            } else if ("com.eltador.intent.action.WFC_UPDATE_E911".equals(intent.getAction())
                    || "com.eltador.intent.action.WFC_UPDATE_E911_REQ".equals(intent.getAction())) {
                activity.mHandler.sendMessage(activity.mHandler.obtainMessage(2, 0, -1, requestpair.request.address));
            }
        } else {
            E911AddressActivity.handleErrorResponse(activity, requestpair.result, requestpair.request.address);
        }
    }
}
