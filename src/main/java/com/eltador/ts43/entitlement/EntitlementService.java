package com.eltador.ts43.entitlement;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import ipc.StateListener;

/**
 * TS.43 entitlement service. Each SIM slot has its own EntitlementHandler, a 48-hour recheck alarm
 * and an optional provisioning retry alarm. Bound clients register as client 1 (settings) or 2
 * (websheet) and hear every state change of the slots.
 */
public class EntitlementService extends Service {
    Context context;
    int slotCount;
    volatile boolean networkAvailable;
    EntitlementCheckAlarm[] checkAlarms;
    ProvisioningAlarm[] retryHandlers;
    StateListener settingsListener;
    StateListener webSheetListener;
    /**
     * Per slot: 0 none, 1 a silent check and 2 a reported check, run by the service itself once a
     * network is up.
     */
    int[] autonomousCheck;
    private EntitlementHandler[] handlers;
    private EntitlementStubImpl binder;
    private EntitlementReceiver receiver;
    private EntitlementNetworkCallback networkCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        slotCount = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getActiveModemCount();
        Log.d("EntitlementService", "onCreate(), slotCount:" + slotCount);
        checkAlarms = new EntitlementCheckAlarm[slotCount];
        retryHandlers = new ProvisioningAlarm[slotCount];
        autonomousCheck = new int[slotCount];
        handlers = new EntitlementHandler[slotCount];
        EntitlementCallbacks callbacks = new EntitlementCallbacks(this);
        for (int slot = 0; slot < slotCount; slot++) {
            handlers[slot] = new EntitlementHandler(slot, this, callbacks);
            checkAlarms[slot] = new EntitlementCheckAlarm(this, slot);
        }
        binder = new EntitlementStubImpl(this);
        receiver = new EntitlementReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.settings.ACTION_ENTITLEMENT_CHECK");
        filter.addAction("com.android.settings.ACTION_PROVISIONING_PENDING");
        filter.addAction("com.eltador.intent.FCM_REG_TOKEN");
        registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        networkCallback = new EntitlementNetworkCallback(this);
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
    }

    /**
     * E911ImsReceiver starts the service for a TS43 slot; the slot is then checked once a network
     * is up, and with notify_sim_changed its result goes to the listeners.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int slot = intent != null ? intent.getIntExtra("slot_id", -1) : -1;
        if (slot >= 0 && slot < slotCount) {
            boolean simChanged = intent.getBooleanExtra("notify_sim_changed", false);
            log(slot, "onStartCommand(), notify_sim_changed:" + simChanged);
            autonomousCheck[slot] = simChanged ? 2 : 1;
            onNetworkAvailable(this, slot);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    /**
     * Push tokens are stored only for this sender id.
     */
    final String getFcmSenderId() {
        return getString(R.string.ts43_fcm_sender_id);
    }

    static void log(int slot, String msg) {
        Log.d("EntitlementService", "[" + slot + "]" + msg);
    }

    static EntitlementHandler getSlotHandler(EntitlementService service, int slot) {
        return service.handlers[slot];
    }

    static String stateToString(EntitlementService service, int state) {
        switch (state) {
            case 5:
                return "entitled";
            case 1:
                return "pending";
            default:
                return "not_entitled";
        }
    }

    /**
     * An entitled slot needs no more provisioning retries.
     */
    static void handleFinalState(EntitlementService service, int slot) {
        cancelProvisioning(service, slot);
    }

    static void onNetworkAvailable(EntitlementService service, int slot) {
        int check = service.autonomousCheck[slot];
        if (service.networkAvailable && check != 0) {
            service.autonomousCheck[slot] = 0;
            getSlotHandler(service, slot).startEntitlementCheck(check == 1);
        }
    }

    static void cancelProvisioning(EntitlementService service, int slot) {
        if (service.retryHandlers[slot] != null) {
            service.retryHandlers[slot].cancelAlarm();
            service.retryHandlers[slot] = null;
        }
    }

    static void startRetryTimer(EntitlementService service, int slot, int sec, int times) {
        service.retryHandlers[slot] = new ProvisioningAlarm(service, slot, sec, times, false);
    }
}
