/*
 * Logs the new checked value and passes it to SwitchBar.handleSwitchChanged. The Switch argument
 * that fired is not used.
 */
package com.eltador.settings.widget;

import android.util.Log;
import android.widget.Switch;

import switchwidget.OnSwitchChangeListener;

final class SwitchChangeListener implements OnSwitchChangeListener {
    final SwitchBar switchBar;

    SwitchChangeListener(SwitchBar bar) {
        switchBar = bar;
    }

    public final void onSwitchChanged(Switch switchView, boolean isChecked) {
        Log.d("SwitchBar", "onSwitchChanged,isChecked : " + isChecked);
        switchBar.handleSwitchChanged(isChecked);
    }
}
