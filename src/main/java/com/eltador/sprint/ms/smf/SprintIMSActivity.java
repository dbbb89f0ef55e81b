/*
 * Acts as a provisioning step for wifi calling. It reads a subscription id from the launch intent,
 * resolves that subscription's SIM slot and obtains the ImsManager for it. It then builds a
 * WifiCallingHelper whose flag depends on which of two actions started it, and any other action
 * finishes at once. For the address-management action, onStart asks the helper to request address
 * management. Outcomes arrive through finishWithStatus or as a result for request code 100 in
 * onActivityResult, and both end with result 101 for success or 102 for failure, with the status
 * in the server status extra.
 */
package com.eltador.sprint.ms.smf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.android.ims.ImsManager;
import com.evdaro.ms.smf.R;

import provision.WifiCallingStatusListener;
import app.wfc.WifiCallingHelper;

public class SprintIMSActivity extends Activity
      implements WifiCallingStatusListener {
    private static final String TAG = "SprintIMSActivity";
    /**
     * Set in onCreate only for the two recognised actions and null otherwise, which is why every
     * use is null-checked.
     */
    private WifiCallingHelper provisionHelper;
    private int subId;
    private String action = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sprint_ims_activity);
        subId = getIntent().getIntExtra("current_sub_id", -1);
        final SubscriptionManager subscriptionManager = (SubscriptionManager) this
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo sir = subscriptionManager.getActiveSubscriptionInfo(subId);
        // Stays 0, the first slot, when no active subscription info is returned for subId.
        int phoneId = 0;
        if (sir != null) {
            phoneId = sir.getSimSlotIndex();
            Log.d(TAG, "phoneId : " + phoneId);
        }
        // The returned manager is not kept; the call is made for the resolved slot before the
        // helper is built.
        ImsManager.getInstance(this, phoneId);
        final Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
            Log.d(TAG, "onCreate mAction = " + action);
            if ("com.longcheer.action.GET_SPRINT_SERVER_STATUS".equals(action)) {
                // The third argument is true only for the server status action and false for
                // address management.
                provisionHelper = new WifiCallingHelper(this, this, true);
            } else if ("com.longcheer.action.ADDR_MANGMENT".equals(action)) {
                provisionHelper = new WifiCallingHelper(this, this, false);
            } else {
                finish();
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.d(TAG, "onStart mAction " + action);
        // onStart runs each time the activity comes back to the foreground, so the address request
        // is repeated on each start; the status action makes no request here.
        if ("com.longcheer.action.ADDR_MANGMENT".equals(action)) {
            if (provisionHelper != null) {
                provisionHelper.requestWifiAddrManagement(this);
            }
        }
    }

    /**
     * Status 0 finishes with result 101, status 1 keeps the activity open and moves on to the
     * address request, and every other value, including -3 to -1, finishes with 102; for example
     * status -2 yields result 102 with extra -2.
     */
    public final void finishWithStatus(int status) {
	      Intent intent = null;
        switch (status) {
        case -3:
        case -2:
        case -1:
            intent = new Intent();
            intent.putExtra("sprint_server_status", status);
            setResult(102, intent);
            finish();
            break;
        case 0:
            intent = new Intent();
            intent.putExtra("sprint_server_status", status);
            setResult(101, intent);
            finish();
            break;
        case 1:
            if (provisionHelper != null) {
                provisionHelper.requestWifiAddrManagement(this);
            }
            break;
        default:
            intent = new Intent();
            intent.putExtra("sprint_server_status", status);
            setResult(102, intent);
            finish();
            break;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -3 is kept when data is null or lacks the extra, which leads to the 102 result.
        int wfcStatus = -3;
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult()");
        Log.d(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (data != null) {
            wfcStatus = data.getIntExtra("smf_telrelor_status", -3);
        }
        Log.d(TAG, "wfcStatus = " + wfcStatus);
        switch(requestCode) {
            case 100:
                // Success needs both resultCode 100 and status 0; any other combination under
                // request code 100 finishes with 102 and the received status.
                if(resultCode == 100) {
                    if (wfcStatus == 0) {
                        // The provisioning property and the WFC setting are switched on before the
                        // result is set and broadcast.
                        SystemProperties.set("persist.sys.wfc.provision", "true");
                        ImsManager.setWfcSetting(this, true);
                        final Intent responseIntent = new Intent();
                        responseIntent.putExtra("sprint_server_status", wfcStatus);
                        responseIntent.setAction("com.longcheer.action.IMS_STATE");
                        setResult(101, responseIntent);
                        Log.d(TAG, "onActivityResult()  ServicesHelper.STATUS_TELRELOR_ENABLED");
                        // The same intent, carrying the IMS_STATE action, serves both as the
                        // activity result and as a broadcast.
                        sendBroadcast(responseIntent);
                        finish();
                    } else {
                        final Intent responseIntent = new Intent();
                        responseIntent.putExtra("sprint_server_status", wfcStatus);
                        setResult(102, responseIntent);
                        Log.d(TAG, "onActivityResult()  default");
                        finish();
                    }
                } else {
                    final Intent responseIntent = new Intent();
                    responseIntent.putExtra("sprint_server_status", wfcStatus);
                    setResult(102, responseIntent);
                    Log.d(TAG, "onActivityResult()  else");
                    finish();
                }
                break;
            // Other request codes are ignored and leave the activity open.
            default:
                break;
        }
    }
}
