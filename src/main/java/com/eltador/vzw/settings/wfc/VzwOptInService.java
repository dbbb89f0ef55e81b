/*
 * Checks, each time the service is started with an intent carrying a slot id, whether the MDN
 * cached in a persistent system property still matches the SIM's MDN, and resets WFC provisioning
 * when it does not. onStartCommand only posts the intent to a handler on the service's own
 * background thread. There, handleSimStateChange records the slot and subscription ids that
 * resetMdn later uses. Separately, each time the default network becomes available, the service
 * starts a new token login session with itself as the observer, and that session's results are
 * only logged.
 */
package com.eltador.vzw.settings.wfc;

import login.LoginObserver;
import login.LoginSession;
import login.MdnReader;

import android.app.QueuedWork;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemProperties;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.android.ims.ImsConfig;
import com.android.ims.ImsException;
import com.android.ims.ImsManager;

public class VzwOptInService extends Service implements LoginObserver {

    public static final int ZERO = 0;
    private VzwOptInHandler handler;
    private Looper looper;
    private LoginSession tokenLogin;
    private int slotId;
    private int subId;
    private ImsManager imsManager;
    private VzwNetworkCallback networkCallback;

    /**
     * Stores "0" as the cached MDN for the current slot. It queues the write of provisioned item
     * 28 as 0 when an IMS config interface can be obtained, then turns off the WFC setting.
     * handleSimStateChange must already have set slotId.
     */
    private void resetMdn() {
        this.imsManager = ImsManager.getInstance(this.getApplicationContext(), this.slotId);
        SystemProperties.set("persist.sys.telrelorMdn" + this.slotId, "0");
        ImsConfig imsConfig = null;
        if(null != this.imsManager) {
            try {
                imsConfig = this.imsManager.getConfigInterface();
            } catch (ImsException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("VzwOptInService", "ImsManager null");
        }

        if(imsConfig != null) {
            Runnable provisioningRunnable = new ProvisioningRunnable(imsConfig);
            // Hands the config write to QueuedWork rather than running it inline on this handler
            // thread.
            QueuedWork.queue(provisioningRunnable, false);
        }

        this.imsManager.setWfcSetting(false);


    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        Log.d("VzwOptInService", "onCreate");
        // A dedicated background-priority thread supplies the handler's looper, so the check in
        // handleMessage never runs on the main thread.
        HandlerThread handlerThread = new HandlerThread("VzwOptInService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.looper = handlerThread.getLooper();
        this.handler = new VzwOptInHandler(this, this.looper);
        ConnectivityManager connectivityManager = (ConnectivityManager)this.getApplicationContext().getSystemService("connectivity");
        VzwNetworkCallback vzwNetworkCallback = new VzwNetworkCallback(this);
        // The field keeps this instance so onDestroy can unregister the same object.
        connectivityManager.registerDefaultNetworkCallback(vzwNetworkCallback);
        this.networkCallback = vzwNetworkCallback;
        IntentFilter provisionChangedFilter = new IntentFilter();
        provisionChangedFilter.addAction("com.android.intent.action.IMS_CONFIG_CHANGED");
        this.registerReceiver(null, provisionChangedFilter);
    }

    @Override
    public final void onDestroy() {
        Log.d("VzwOptInService", "onDestroy");
        // Quitting the looper ends the handler thread and discards messages still queued, so start
        // intents that were not yet handled are dropped.
        this.looper.quit();
        ((ConnectivityManager)this.getApplicationContext().getSystemService("connectivity")).unregisterNetworkCallback(this.networkCallback);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("VzwOptInService", "onStartCommand");
        // The intent goes to the background handler instead of being processed here, so this
        // method returns without doing the check itself.
        Message message = this.handler.obtainMessage();
        message.obj = intent;
        this.handler.sendMessage(message);
        // With START_NOT_STICKY, a killed process does not bring the service back until another
        // start command arrives.
        return START_NOT_STICKY;
    }

    static void handleSimStateChange(VzwOptInService vzwOptInService, Intent intent) {
        // A missing slot_id extra yields -1.
        int slotId = intent.getIntExtra("slot_id", -1);
        SubscriptionManager subscriptionManager = SubscriptionManager.from(vzwOptInService);
        int[] subIdList = subscriptionManager.getSubId(slotId);
        // Only the first subscription id of the slot is used, and a null list falls back to -1.
        int subId = subIdList != null ? subIdList[0] : -1;

        // Stored on the service so that resetMdn, which runs on this same handler thread, works on
        // the slot just reported.
        vzwOptInService.slotId = slotId;
        vzwOptInService.subId = subId;
        Log.d("VzwOptInService", "mSlotId:" + vzwOptInService.slotId);
        String simMdn = MdnReader.getMdn(vzwOptInService.getApplicationContext(), subId);
        // The MDN is cached per slot under a key ending in the slot id, so slot 1 reads the key
        // with suffix 1.
        String cachedMdn = SystemProperties.get("persist.sys.telrelorMdn" + vzwOptInService.slotId);
        Log.d("VzwOptInService", "simMdn:" + simMdn);
        Log.d("VzwOptInService", "cachedMdn:" + cachedMdn + " cachedMdn.isEmpty():" + cachedMdn.isEmpty());
        // A reset runs when the cache is empty or differs from the SIM MDN, and only an equal,
        // non-empty cache skips it. Since resetMdn stores "0", a later pass skips the reset only
        // if the SIM MDN it reads is also "0".
        if(!cachedMdn.isEmpty()) {
            if(!cachedMdn.equals(simMdn)) {
                Log.d("VzwOptInService", "resetMdn : Sim mdn is different from telrelor mdn");
                vzwOptInService.resetMdn();
            }
        } else if(cachedMdn.isEmpty()) {
            Log.d("VzwOptInService", "resetMdn :cachedMdn is null or empty");
            vzwOptInService.resetMdn();
        }

    }

    @Override
    public final void onSuccess(String token) {
        Log.d("VzwOptInService", "onSuccess, token received");
    }

    @Override
    public final void onFailure(com.eltador.vzw.optin.parser.TokenLoginClient$ResultCode code, Throwable error) {
        Log.d("VzwOptInService", "onFailure:" + code);
    }

    /**
     * Each call builds a new LoginSession with this service as observer, overwriting the earlier
     * one, then calls init, establishToken and start in that order. onSuccess and onFailure here
     * only log.
     */
    static void establishToken(VzwOptInService vzwOptInService) {
        vzwOptInService.tokenLogin = new LoginSession(vzwOptInService.getApplicationContext(), vzwOptInService);
        vzwOptInService.tokenLogin.init();
        vzwOptInService.tokenLogin.establishToken();
        Log.d("VzwOptInService", "establishedToken");
        vzwOptInService.tokenLogin.start();
    }
}
