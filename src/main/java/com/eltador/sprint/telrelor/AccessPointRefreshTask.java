package com.eltador.sprint.telrelor;

import com.android.settingslib.wifi.d_2;
import com.eltador.sprint.telrelor.widget.TelreLorLongPressAccessPointPreference;

final class AccessPointRefreshTask
    implements Runnable {

    final d_2 accessPoint;

    AccessPointRefreshTask(d_2 accesspoint) {
        accessPoint = accesspoint;
    }

    @Override
    public final void run() {
        // A non-null result is cast without a check, and any other type throws ClassCastException.
        // A null result means there is nothing to refresh.
        Object obj = accessPoint.v();
        if (obj != null) {
            TelreLorLongPressAccessPointPreference telrelor = (TelreLorLongPressAccessPointPreference)obj;
            telrelor.C0();
        }
    }
}
