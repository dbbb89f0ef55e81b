/*
 * Runs address table updates off the main thread as queued intents. A refresh intent carries a map
 * of wifi names to status codes and a set of names. The rows are replaced in one batch: a delete
 * of all rows, then one insert per name present in both the map and the set. A delete-all intent
 * only clears the rows. After either one, a ServiceIntentRunnable with the caller's callback
 * intent is posted to the main thread, and notifyMatchingCallback tells the first registered
 * callback whose activity intent has the same component.
 */
package com.eltador.sprint.telrelor;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import wificalling.MatchCallback;
import app.telrelor.ProviderUris;

public class TelrelorSaveService extends IntentService {
    private static final String TAG = "TelrelorSaveService";

    public static final String REFRESH_WIFI_ADDRESS = "refreshWifiAddress";
    public static final String DELETE_ALL = "deleteAll";

    public static final String EXTRA_MAP = "myMap";
    public static final String EXTRA_SET = "mySet";

    /**
     * Static and shared by the service and every registered activity; copy-on-write lets
     * notifyMatchingCallback iterate while others add or remove from other threads.
     */
    private static final CopyOnWriteArrayList<MatchCallback> activeCallbacks =
            new CopyOnWriteArrayList<MatchCallback>();

    /**
     * Bound to the main looper so the callback work leaves the worker thread.
     */
    private Handler mainHandler;

    /**
     * The activity registers while it waits for a save to finish, and unregisters when done.
     */
    public static void registerCallback(MatchCallback callback) {
        activeCallbacks.add(callback);
    }

    public static void unregisterCallback(MatchCallback callback) {
        activeCallbacks.remove(callback);
    }

    public TelrelorSaveService() {
        super(TAG);
        // Ask the system to redeliver the Intent if the handler crashes, so we
        // don't drop data
        setIntentRedelivery(true);
        mainHandler = new Handler(Looper.getMainLooper());

    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        if (intent == null) {
            Log.d(TAG, "onHandleIntent: could not handle null intent");
            return;
        }

        String action = intent.getAction();
        if (REFRESH_WIFI_ADDRESS.equals(action)) {
            Log.d(TAG, "handleRefreshWifiAddr");
            StringIntegerMap myMap =
                    (StringIntegerMap) intent.getSerializableExtra(EXTRA_MAP);
            HashSet<String> mySet =
                    (HashSet<String>) intent.getSerializableExtra(EXTRA_SET);
            Intent callbackIntent = intent.getParcelableExtra("callbackIntent");
            // With an empty or missing map, or a missing set, nothing is written and no callback
            // is posted.
            if (myMap != null && myMap.getMap() != null && myMap.getMap().size() >= 1) {
                if(mySet != null){
                    handleRefreshWifiAddr(myMap.getMap(), mySet);
                    this.mainHandler.post(new ServiceIntentRunnable(this, callbackIntent));
                }

            }
        } else if (DELETE_ALL.equals(action)) {
            Intent callbackIntent = intent.getParcelableExtra("callbackIntent");
            handleDeleteAddr();
            // The callback is posted even when the intent had no callbackIntent extra.
            this.mainHandler.post(new ServiceIntentRunnable(this, callbackIntent));
        }
    }

    private void handleRefreshWifiAddr(Map<String, Integer> wifiStatuses, HashSet<String> wifiNames) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Deleting first makes the table hold only the new rows; for example map {A=1, B=0} with
        // set {A} leaves a single row, A with status 1.
        ops.add(ContentProviderOperation.newDelete(ProviderUris.TELRELOR_DATA_URI)
                .withYieldAllowed(true)
                .build());
        for (String key : wifiStatuses.keySet()) {
            if (!wifiNames.contains(key)) {
                continue;
            }
            int value = wifiStatuses.get(key);
            Log.d(TAG, "handleRefreshWifiAddr() key = " + key + "; value = " + value);
            ops.add(ContentProviderOperation.newInsert(ProviderUris.TELRELOR_DATA_URI)
                    .withValue("WifiName", key)
                    .withValue("Status", value)
                    .withYieldAllowed(true)
                    .build());
        }

        ContentResolver resolver = getContentResolver();
        try {
            resolver.applyBatch("com.eltador.sprint.telrelor", ops);
        } catch (Exception e) {
            throw new RuntimeException("Failed to store new contact", e);
        }

    }

    private void handleDeleteAddr() {
        ContentResolver resolver = getContentResolver();
        try {
            // A null selection and null arguments remove every row.
            resolver.delete(ProviderUris.TELRELOR_DATA_URI, null, null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to store new contact", e);
        }
    }

    static void notifyMatchingCallback(Intent intent) {
        // Only the first match is notified; each callback must be an Activity and the intent must
        // carry a component, or the cast or the equals call fails.
        for (MatchCallback callback : activeCallbacks) {
            if (intent.getComponent().equals(
                    ((Activity) callback).getIntent().getComponent())) {
                callback.onMatched();
                break;
            }
        }
    }

    /**
     * Wraps the map so it can travel as one Serializable extra; the wrapped map must itself be
     * serializable.
     */
    public static class StringIntegerMap implements Serializable {
        public StringIntegerMap(Map<String, Integer> map) {
            this.map = map;
        }

        public final Map<String, Integer> getMap() {
            return this.map;
        }

        private Map<String, Integer> map;
    }
}
