package switchwidget;

import android.widget.Switch;

/**
 * Told when the switch of a SwitchBar changes.
 */
public interface OnSwitchChangeListener {
    void onSwitchChanged(Switch switchView, boolean isChecked);
}
