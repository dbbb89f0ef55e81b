/*
 * Refreshes one access point's row when run. The fragment posts it to its view, so the refresh
 * runs on the UI thread. An access point with no tag is skipped.
 */
package com.eltador.sprint.telrelor;

import com.android.settingslib.wifi.AccessPoint;
import com.eltador.sprint.telrelor.widget.TelreLorLongPressAccessPointPreference;

final class AccessPointRefreshTask
    implements Runnable {

    final AccessPoint accessPoint;

    AccessPointRefreshTask(AccessPoint accesspoint) {
        accessPoint = accesspoint;
    }

    @Override
    public final void run() {
        Object obj = accessPoint.getTag();
        if (obj != null) {
            TelreLorLongPressAccessPointPreference telrelor = (TelreLorLongPressAccessPointPreference)obj;
            telrelor.refresh();
        }
    }
}
