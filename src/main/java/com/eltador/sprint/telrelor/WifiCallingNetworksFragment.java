package com.eltador.sprint.telrelor;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.q_2;

import com.android.settingslib.wifi.WifiTracker;
import com.android.settingslib.wifi.c_2;
import com.android.settingslib.wifi.d_2;
import com.android.settingslib.wifi.g_2;
import com.android.settingslib.wifi.o_2;
import com.eltador.sprint.telrelor.widget.TelreLorLongPressAccessPointPreference;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lists the Wi-Fi networks reported by wifiTracker as long-press preferences under
 * networkCategory. Each entry is keyed so an unchanged entry can be reused across updates.
 */
public class WifiCallingNetworksFragment extends q_2
        implements o_2, c_2 {
    private ArrayMap existingPreferences;
    private Preference noWifiPreference;
    private PreferenceScreen preferenceScreen;
    private Preference searchWifiPreference;
    private PreferenceCategory networkCategory;
    /**
     * Set by NetworkStatusQueryTask when its query finishes. It stays null until then, so
     * preferences created earlier are given null.
     */
    Map connectionStatuses = null;
    protected WifiManager wifiManager;
    private WifiTracker wifiTracker;
    private HandlerThread workerThread;
    private g_2 wifiIconInjector;
    /**
     * Holds the keys already handled since the last onResume. onResume clears it so the
     * placeholder handling below runs again after returning.
     */
    private HashSet addedKeys = new HashSet();

    @Override
    public final void a(int state) {
        // States 0, 3 and 4, and any value not listed, leave the screen unchanged.
        switch (state) {
        case 1: // '\001'
            networkCategory.F0();
            PreferenceScreen prefscreen = preferenceScreen;
            if (prefscreen != null) {
                preferenceScreen.A0(noWifiPreference);
            }
            preferenceScreen.G0(searchWifiPreference);
            return;

        case 2: // '\002'
            networkCategory.F0();
            preferenceScreen.G0(noWifiPreference);
            preferenceScreen.A0(searchWifiPreference);
            return;

        case 0: // '\0'
        case 3: // '\003'
        case 4: // '\004'
            return;
        }
    }

    @Override
    public final synchronized void b() {
        if (getActivity() == null || networkCategory == null) {
            return;
        }
        int wifistate = wifiManager.getWifiState();
        // 3 is WifiManager.WIFI_STATE_ENABLED
        if (wifistate != 3) {
            return;
        }
        List accessPoints = wifiTracker.s();
        PreferenceGroup preferenceGroup = networkCategory;
        // Maps each current child's key to its preference. Whatever is still here after the loop
        // was not reported this time.
        existingPreferences = new ArrayMap();
        boolean added = false;
        int j = preferenceGroup.E0();
        for (int k = 0; k < j; k++) {
            Preference preference = preferenceGroup.D0(k);
            // Children without a key can never be matched, so they are left in place.
            if (!TextUtils.isEmpty(preference.n()))
                existingPreferences.put(preference.n(), preference);
        }

        // A missing setting reads as 1, so passpoint networks are allowed unless the setting is
        // explicitly 0.
        int i = Settings.Global.getInt(getActivity().getContentResolver(), "passpoint_networks", 1);
        Log.d("WifiCallingNetworksFragment", (new StringBuilder()).append("allowPasspoint() result = ")
                .append(i).toString());
        boolean allowPasspoint = i != 0;
        Iterator iterator = accessPoints.iterator();
        int order = 0;
        while (iterator.hasNext()) {
            d_2 accessPoint = (d_2) iterator.next();
            if (accessPoint == null || !accessPoint.B()) {
                continue;
            }
            Log.d("WifiCallingNetworksFragment", (new StringBuilder()).append("onAccessPointsChanged() accessPoint.isPasspoint() = ").append(accessPoint.A()).toString());
            // Passpoint entries are skipped only when the setting disallows them. Entries whose
            // j() is -1 are always skipped.
            if (!allowPasspoint && accessPoint.A() || accessPoint.j() == -1) {
                continue;
            }
            // The key is b() when it is non-empty, otherwise u(). The same key is used to find the
            // existing preference.
            String s1 = accessPoint.b();
            if (TextUtils.isEmpty(s1))
                s1 = accessPoint.u();
            Preference existing = null;
            if (existingPreferences != null)
                existing = (Preference) existingPreferences.remove(s1);
            // This cast assumes every keyed child of networkCategory is a
            // TelreLorLongPressAccessPointPreference. Any other type throws ClassCastException.
            TelreLorLongPressAccessPointPreference telrelor = (TelreLorLongPressAccessPointPreference) existing;
            // reuse the preference while it still shows the same access point
            if (telrelor != null && accessPoint == telrelor.A0()) {
                // order counts up from 0 across reused and new entries, so the displayed order
                // follows the tracker's list.
                telrelor.o0(order++);
            } else {
                if (telrelor != null) {
                    networkCategory.G0(telrelor);
                }
                // a network is listed, so the placeholders are hidden
                if (s1 != null && !addedKeys.contains(s1)) {
                    preferenceScreen.G0(searchWifiPreference);
                    preferenceScreen.G0(noWifiPreference);
                    addedKeys.add(s1);
                    Log.d("WifiCallingNetworksFragment", (new StringBuilder()).append("key = ").append(s1).toString());
                }
                TelreLorLongPressAccessPointPreference telrelor1 = new TelreLorLongPressAccessPointPreference(accessPoint, e().b(), wifiIconInjector, this);
                telrelor1.k0(2131558694);
                telrelor1.j0(s1);
                telrelor1.o0(order++);
                telrelor1.setConnectionStatuses(connectionStatuses);
                networkCategory.A0(telrelor1);
                accessPoint.F(this);
                telrelor1.C0();
            }
            added = true;
        }

        PreferenceGroup prefGrp = networkCategory;
        // These preferences matched no reported access point in this pass.
        Iterator staleIterator = existingPreferences.values().iterator();
        do {
            if (!staleIterator.hasNext())
                break;
            Preference preference1 = (Preference) staleIterator.next();
            prefGrp.G0(preference1);
        } while (true);
        existingPreferences = null;
        // added stays false when no access point passed the filters.
        if (!added)
            preferenceScreen.A0(noWifiPreference);
    }

    @Override
    public final void c() {
    }

    @Override
    public final void m(String s) {
    }

    /**
     * Runs the refresh on the view's thread. When there is no view, before creation or after
     * destruction, the refresh is dropped.
     */
    public final void refreshAccessPoint(d_2 accesspoint) {
        View view = getView();
        if (view != null)
            view.post(new AccessPointRefreshTask(accesspoint));
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        WifiCallingNetworksActivity activity = (WifiCallingNetworksActivity)getActivity();
        networkCategory = (PreferenceCategory)k("wifi_calling_networks_fragment");
        wifiTracker = new WifiTracker(activity, this);
        wifiManager = wifiTracker.u();
        preferenceScreen = l();
        noWifiPreference = preferenceScreen.B0("no_wifi_network");
        searchWifiPreference = preferenceScreen.B0("search_wifi_network");
        preferenceScreen.G0(noWifiPreference);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        d(2131558697);
        // The query runs in the background. connectionStatuses stays null until its onPostExecute
        // runs.
        NetworkStatusQueryTask networkstatusquerytask = new NetworkStatusQueryTask(this);
        Void avoid[] = new Void[0];
        networkstatusquerytask.execute(avoid);
        workerThread = new HandlerThread("WifiCallingNetworksFragment", 10);
        workerThread.start();
        wifiIconInjector = new g_2(getActivity().getPackageManager());
    }

    @Override
    public final void onDestroy() {
        // Pairs with the start in onCreate.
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
        WifiTracker wifitracker = wifiTracker;
        // wifiTracker is null until onActivityCreated has run.
        if (wifitracker != null)
            wifitracker.y();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Clearing this makes the first listing after a resume handle the placeholders again.
        addedKeys.clear();
        WifiTracker wifitracker = wifiTracker;
        if (wifitracker != null)
            wifitracker.x();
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
