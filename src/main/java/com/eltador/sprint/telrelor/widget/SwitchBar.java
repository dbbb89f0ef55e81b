package com.eltador.sprint.telrelor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.widget.OnSwitchChangeListener;

import com.evdaro.ms.smf.R;

import java.util.ArrayList;

/**
 * A bar with an on/off label and a switch. Between resume and pause, a change of the switch is
 * passed to the listeners; setSwitchState only sets the label.
 */
public class SwitchBar extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private final TextView mTextView;
    private final ToggleSwitch mSwitch;
    private final ArrayList<OnSwitchChangeListener> mSwitchChangeListeners = new ArrayList<>();

    public SwitchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextView = new TextView(context);
        addView(mTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mSwitch = new ToggleSwitch(context);
        addView(mSwitch);
        setSwitchState(mSwitch.isChecked());
    }

    public final ToggleSwitch getSwitch() {
        return mSwitch;
    }

    public final void setSwitchState(boolean checked) {
        mTextView.setText(checked ? R.string.switch_on_text : R.string.switch_off_text);
    }

    public final void addOnSwitchChangeListener(OnSwitchChangeListener listener) {
        if (!mSwitchChangeListeners.contains(listener)) {
            mSwitchChangeListeners.add(listener);
        }
    }

    public final void removeOnSwitchChangeListener(OnSwitchChangeListener listener) {
        mSwitchChangeListeners.remove(listener);
    }

    public final void resume() {
        mSwitch.setOnCheckedChangeListener(this);
    }

    public final void pause() {
        mSwitch.setOnCheckedChangeListener(null);
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setSwitchState(isChecked);
        // A listener may remove and re-add itself while it is told.
        for (OnSwitchChangeListener listener : new ArrayList<>(mSwitchChangeListeners)) {
            listener.onSwitchChanged(isChecked);
        }
        // A listener may set the switch back while it is told; the label follows the switch.
        setSwitchState(mSwitch.isChecked());
    }
}
