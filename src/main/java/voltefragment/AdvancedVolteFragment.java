/*
 * Builds a one-switch preference screen in code. It reads the user's enhanced 4G LTE setting from
 * the ImsManager of the subscription's slot and writes every change straight back to it.
 */
package voltefragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.telephony.SubscriptionManager;

import com.android.ims.ImsManager;
import com.evdaro.ms.smf.R;

/**
 * The VoLTE (enhanced 4G LTE mode) switch of the subscription given as current_sub_id.
 */
public class AdvancedVolteFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private ImsManager imsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument gives INVALID_SUBSCRIPTION_ID. getSlotIndex maps the subscription to
        // the slot index that ImsManager is keyed by.
        int subId = getArguments().getInt("current_sub_id", SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        imsManager = ImsManager.getInstance(getActivity(), SubscriptionManager.getSlotIndex(subId));
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        SwitchPreference volte = new SwitchPreference(getActivity());
        volte.setKey("enhanced_4g_lte");
        volte.setTitle(R.string.enhanced_4g_lte_mode_title);
        volte.setChecked(imsManager.isEnhanced4gLteModeSettingEnabledByUser());
        volte.setOnPreferenceChangeListener(this);
        screen.addPreference(volte);
        setPreferenceScreen(screen);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value arrives as a Boolean from the switch; returning true lets the preference
        // keep and show the new checked state.
        imsManager.setEnhanced4gLteModeSetting((Boolean) newValue);
        return true;
    }
}
