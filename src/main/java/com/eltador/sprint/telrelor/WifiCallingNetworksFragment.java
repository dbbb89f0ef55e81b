/*
 * Lists reachable Wi-Fi networks as rows in a preference category and keeps them in step with scan
 * results. WifiTracker is created in onActivityCreated, started in onResume and stopped in
 * onPause, and calls back into onWifiStateChanged and onAccessPointsChanged. onAccessPointsChanged
 * rebuilds the list, reusing a row while it still shows the same AccessPoint object. Two
 * placeholder rows, one for no network and one for searching, are swapped by Wi-Fi state and
 * hidden once a network is listed. Stored statuses arrive through NetworkStatusQueryTask, started
 * in onCreate, and are handed to each new row.
 */
package com.eltador.sprint.telrelor;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

import com.android.settingslib.wifi.AccessPoint;
import com.android.settingslib.wifi.UserBadgeCache;
import com.android.settingslib.wifi.WifiTracker;
import com.eltador.sprint.telrelor.widget.TelreLorLongPressAccessPointPreference;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WifiCallingNetworksFragment extends PreferenceFragmentCompat
        implements WifiTracker.WifiListener, AccessPoint.AccessPointListener {
    /**
     * Keyed rows present at the start of a refresh. Each row that gets matched is taken out, so
     * whatever remains afterwards is stale and gets removed.
     */
    private ArrayMap existingPreferences;
    private Preference noWifiPreference;
    private PreferenceScreen preferenceScreen;
    private Preference searchWifiPreference;
    private PreferenceCategory networkCategory;
    /**
     * Stays null until NetworkStatusQueryTask finishes, so rows created before then were given
     * null.
     */
    Map connectionStatuses = null;
    protected WifiManager wifiManager;
    private WifiTracker wifiTracker;
    private HandlerThread workerThread;
    private UserBadgeCache badgeCache;
    /**
     * Holds the keys already handled since the last onResume or Wi-Fi turning on. Both clear it so
     * the placeholder handling below runs again.
     */
    private HashSet addedKeys = new HashSet();

    @Override
    public final void onWifiStateChanged(int state) {
        // Disabling, enabled and unknown, and any value not listed, leave the screen unchanged.
        switch (state) {
        // Wi-Fi off: every row is dropped, and the no-network placeholder replaces the searching
        // one.
        case WifiManager.WIFI_STATE_DISABLED:
            networkCategory.removeAll();
            if (preferenceScreen != null) {
                preferenceScreen.addPreference(noWifiPreference);
            }
            preferenceScreen.removePreference(searchWifiPreference);
            return;

        // Wi-Fi turning on: rows are dropped, and only the searching placeholder is shown until a
        // network is listed.
        case WifiManager.WIFI_STATE_ENABLING:
            networkCategory.removeAll();
            addedKeys.clear();
            preferenceScreen.removePreference(noWifiPreference);
            preferenceScreen.addPreference(searchWifiPreference);
            return;

        case WifiManager.WIFI_STATE_DISABLING:
        case WifiManager.WIFI_STATE_ENABLED:
        case WifiManager.WIFI_STATE_UNKNOWN:
            return;
        }
    }

    @Override
    public final synchronized void onAccessPointsChanged() {
        // Returns early until the fragment is attached and onActivityCreated has found the
        // category. It also returns whenever Wi-Fi is not fully enabled.
        if (getActivity() == null || networkCategory == null) {
            return;
        }
        int wifistate = wifiManager.getWifiState();
        if (wifistate != WifiManager.WIFI_STATE_ENABLED) {
            return;
        }
        List accessPoints = wifiTracker.getAccessPoints();
        PreferenceGroup preferenceGroup = networkCategory;
        // A fresh snapshot is taken on every call, keyed by preference key. Rows without a key are
        // left out, so they are never removed as stale.
        existingPreferences = new ArrayMap();
        boolean added = false;
        int j = preferenceGroup.getPreferenceCount();
        for (int k = 0; k < j; k++) {
            Preference preference = preferenceGroup.getPreference(k);
            if (!TextUtils.isEmpty(preference.getKey()))
                existingPreferences.put(preference.getKey(), preference);
        }

        // When the global setting is absent the default 1 applies, so Passpoint networks are shown
        // unless the setting is 0.
        int i = Settings.Global.getInt(getActivity().getContentResolver(), "passpoint_networks", 1);
        Log.d("WifiCallingNetworksFragment", (new StringBuilder()).append("allowPasspoint() result = ")
                .append(i).toString());
        boolean allowPasspoint = i != 0;
        Iterator iterator = accessPoints.iterator();
        // order counts only access points that pass the filters. With entries A (unreachable), B
        // and C, B gets 0 and C gets 1, so rows follow the tracker's list order.
        int order = 0;
        while (iterator.hasNext()) {
            AccessPoint accessPoint = (AccessPoint) iterator.next();
            if (accessPoint == null || !accessPoint.isReachable()) {
                continue;
            }
            Log.d("WifiCallingNetworksFragment", (new StringBuilder()).append("onAccessPointsChanged() accessPoint.isPasspoint() = ").append(accessPoint.isPasspoint()).toString());
            // Passpoint entries are skipped only when the setting disallows them. Entries whose
            // getLevel() is -1 are always skipped.
            if (!allowPasspoint && accessPoint.isPasspoint() || accessPoint.getLevel() == -1) {
                continue;
            }
            // The key is getKey() when it is non-empty, otherwise getSsid(). The same key is used to find the
            // existing preference.
            String key = accessPoint.getKey();
            if (TextUtils.isEmpty(key))
                key = accessPoint.getSsid();
            Preference existing = null;
            if (existingPreferences != null)
                existing = (Preference) existingPreferences.remove(key);
            // This cast assumes every keyed child of networkCategory is a
            // TelreLorLongPressAccessPointPreference. Any other type throws ClassCastException.
            TelreLorLongPressAccessPointPreference telrelor = (TelreLorLongPressAccessPointPreference) existing;
            // reuse the preference while it still shows the same access point
            if (telrelor != null && accessPoint == telrelor.getAccessPoint()) {
                telrelor.setOrder(order++);
            } else {
                if (telrelor != null) {
                    // The outdated row for this key is removed before its replacement is added
                    // under the same key.
                    networkCategory.removePreference(telrelor);
                }
                // a network is listed, so the placeholders are hidden
                if (key != null && !addedKeys.contains(key)) {
                    preferenceScreen.removePreference(searchWifiPreference);
                    preferenceScreen.removePreference(noWifiPreference);
                    addedKeys.add(key);
                    Log.d("WifiCallingNetworksFragment", (new StringBuilder()).append("key = ").append(key).toString());
                }
                TelreLorLongPressAccessPointPreference telrelor1 = new TelreLorLongPressAccessPointPreference(accessPoint, getPreferenceManager().getContext(), badgeCache, this);
                telrelor1.setLayoutResource(R.layout.wifi_calling_network_row);
                telrelor1.setKey(key);
                telrelor1.setOrder(order++);
                telrelor1.setConnectionStatuses(connectionStatuses);
                networkCategory.addPreference(telrelor1);
                // Registering the fragment as listener routes later changes of this access point
                // to onAccessPointChanged.
                accessPoint.setListener(this);
                telrelor1.refresh();
            }
            // Set for every access point that passes the filters, whether its row was reused or
            // new; it decides whether the no-network placeholder is shown below.
            added = true;
        }

        PreferenceGroup prefGrp = networkCategory;
        // Rows left in the snapshot belong to keys not seen in this scan.
        Iterator staleIterator = existingPreferences.values().iterator();
        do {
            if (!staleIterator.hasNext())
                break;
            Preference preference1 = (Preference) staleIterator.next();
            prefGrp.removePreference(preference1);
        } while (true);
        existingPreferences = null;
        // When no network is listed, the no-network placeholder is shown; the searching
        // placeholder is not touched here.
        if (!added)
            preferenceScreen.addPreference(noWifiPreference);
    }

    @Override
    public final void onConnectedChanged() {
    }

    @Override
    public final void onCreatePreferences(Bundle bundle, String s) {
    }

    public final void onAccessPointChanged(AccessPoint accesspoint) {
        // getView is null before the view is created or after it is destroyed, and then the change
        // is dropped. Otherwise the refresh is posted to the view's UI thread queue.
        View view = getView();
        if (view != null)
            view.post(new AccessPointRefreshTask(accesspoint));
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        WifiCallingNetworksActivity activity = (WifiCallingNetworksActivity)getActivity();
        networkCategory = (PreferenceCategory)findPreference("wifi_calling_networks_fragment");
        // The tracker reports to this fragment through WifiListener but is only started in
        // onResume.
        wifiTracker = new WifiTracker(activity, this);
        wifiManager = wifiTracker.getManager();
        preferenceScreen = getPreferenceScreen();
        noWifiPreference = preferenceScreen.findPreference("no_wifi_network");
        searchWifiPreference = preferenceScreen.findPreference("search_wifi_network");
        // The no-network placeholder starts hidden. The searching one stays visible until a
        // network is listed or Wi-Fi turns off.
        preferenceScreen.removePreference(noWifiPreference);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.layout.wifi_calling_networks);
        // The query runs on a background thread and calls getActivity() there, so it relies on the
        // fragment still being attached when it runs.
        new NetworkStatusQueryTask(this).execute(new Void[0]);
        workerThread = new HandlerThread("WifiCallingNetworksFragment", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        badgeCache = new UserBadgeCache(getActivity().getPackageManager());
    }

    @Override
    public final void onDestroy() {
        workerThread.quit();
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // wifiTracker is null if onActivityCreated never ran, hence the checks here and in
        // onResume.
        WifiTracker wifitracker = wifiTracker;
        if (wifitracker != null)
            wifitracker.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        addedKeys.clear();
        WifiTracker wifitracker = wifiTracker;
        if (wifitracker != null)
            wifitracker.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }
}
