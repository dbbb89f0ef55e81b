package app.widget;

/**
 * Told by SwitchBar when the user turns its switch on or off.
 */
public interface OnSwitchChangeListener {
    void onSwitchChanged(boolean isChecked);
}
