package com.eltador.sprint.telrelor.widget;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.android.settingslib.wifi.AccessPoint;
import com.android.settingslib.wifi.UserBadgeCache;
import com.evdaro.ms.smf.R;

import java.util.Map;

/**
 * One network of the wifi-calling networks list: its name, and the status stored for that name.
 * It is the access point's tag, so a change of the access point finds it.
 */
public class TelreLorLongPressAccessPointPreference extends Preference {
    private final AccessPoint mAccessPoint;
    private Map mConnectionStatuses;

    public TelreLorLongPressAccessPointPreference(AccessPoint accessPoint, Context context,
            UserBadgeCache badgeCache, Fragment fragment) {
        super(context);
        mAccessPoint = accessPoint;
        accessPoint.setTag(this);
    }

    public final AccessPoint getAccessPoint() {
        return mAccessPoint;
    }

    public final void setConnectionStatuses(Map connectionStatuses) {
        mConnectionStatuses = connectionStatuses;
    }

    public final void refresh() {
        setTitle(mAccessPoint.getSsid());
        Object status = mConnectionStatuses == null ? null : mConnectionStatuses.get(mAccessPoint.getSsid());
        setSummary(status == null ? null : getContext().getString(R.string.wifi_calling_network_status, status));
    }
}
