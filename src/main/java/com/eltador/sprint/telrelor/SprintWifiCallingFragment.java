/*
 * Builds the wifi calling settings screen inside WifiCallingActivity and ties its preferences to
 * the platform's wifi calling state. onCreate inflates the preferences and wires listeners.
 * onActivityCreated reads the subscription id and switch bar from the host, resolves the SIM slot,
 * obtains ImsManager and TelephonyManager and starts a WifiCallingEnabler. onResume, which the
 * lifecycle runs after both, refreshes the two switches from Settings.Global and the mode list
 * from ImsManager. Changes write back to those stores, and the location entry launches address
 * management for request code 100, whose 102 result with status 1 turns wifi calling off.
 */
package com.eltador.sprint.telrelor;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import app.telrelor.WifiCallingEnabler;

import com.android.ims.ImsManager;
import com.eltador.sprint.telrelor.widget.SwitchBar;
import com.up.common.operator.CarrierSimInfoQuery;

public class SprintWifiCallingFragment extends PreferenceFragmentCompat  implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private static final String TAG = "SprintWifiCallingFragment";

    private ImsManager mImsManager;
    private TelephonyManager mTelephonyManager;
    private TextView mEmptyView;
    private SwitchBar mSwitchBar;
    private int mSubId;
    /**
     * -1 until onActivityCreated finds a slot; when no subscription info is returned, -1 is what
     * ImsManager.getInstance receives.
     */
    private int mPhoneId = -1;

    /**
     * Needs the fragment to be attached, since getActivity() is dereferenced directly.
     */
    private ContentResolver getResolver() {
        return getActivity().getContentResolver();
    }
      /**
       * Created in onActivityCreated; it is null before that, so callbacks that may run earlier
       * check it.
       */
      private WifiCallingEnabler mWifiCallingEnabler;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, " requestCode = " + requestCode);
        // -3 stands when the result carries no data.
        int sprintServierStatus = -3;
        if (data != null) {
            sprintServierStatus = data.getIntExtra("sprint_server_status", -3);
            Log.d(TAG, " sprintServierStatus = " + sprintServierStatus);
        }
         // The explanation text is reset for every result, whatever the request or result code.
         if (mEmptyView != null) {
              mEmptyView.setText(R.string.wifi_calling_off_explanation);
         }
        switch (requestCode) {
            // Request 99 is only logged.
            case 99:
                Log.d(TAG, " resultCode = " + resultCode);
                break;
            case 100:
                Log.d(TAG, " resultCode = " + resultCode);
                switch (resultCode) {
                    case 102:
			      // Only result 102 with status 1 clears the provisioning property, resets and
			      // disables wifi calling through the enabler and hides the explanation; any other
			      // status leaves the state as it is.
			      if (sprintServierStatus == 1
                                && mWifiCallingEnabler != null) {
                               SystemProperties.set("persist.sys.wfc.provision", "false");
                             mWifiCallingEnabler.resetState();
                            mWifiCallingEnabler.disableWfc();
                            if (mEmptyView != null) {
                                mEmptyView.setVisibility(View.GONE);
                            }
		     }
		     break;
		      default:
			  break;
		}
                break;
            default:
                break;
        }
   }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.wifi_calling_settings);

        final PreferenceGroup prefSet = getPreferenceScreen();

        // Each key must exist in the resource, since the findPreference results are dereferenced
        // without a check.
        prefSet.findPreference("wifi_calling_location").setOnPreferenceClickListener(this);
        mNetworkPref = prefSet.findPreference("wifi_calling_networks");
        mNetworkPref.setOnPreferenceClickListener(this);
        mPasspointPref = (SwitchPreference) prefSet.findPreference("button_use_passpoint_networks");
        mPasspointPref.setOnPreferenceChangeListener(this);
        mInternationalWarningPref = (SwitchPreference) prefSet.findPreference("button_international_warning");
        mInternationalWarningPref.setOnPreferenceChangeListener(this);
        mWfcModePref = (ListPreference) prefSet.findPreference("wifi_calling_key");
        mWfcModePref.setOnPreferenceChangeListener(this);

        // The passpoint and network preferences are added again to the screen they were found in.
        prefSet.addPreference(mPasspointPref);
        prefSet.addPreference(mNetworkPref);

    }
    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (mWifiCallingEnabler != null) {
            // The enabler's onPause runs when the view goes away, while onPause below only stops
            // listening, so a paused fragment whose view survives keeps its enabler.
            mWifiCallingEnabler.onPause();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (mWifiCallingEnabler != null) {
            mWifiCallingEnabler.stopListening();
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be WifiCallingActivity or this cast throws; the sub id and switch bar it
        // holds are set in its onCreate, which has already run.
        final WifiCallingActivity activity = (WifiCallingActivity) getActivity();
        mSubId = activity.getSubId();
        final SubscriptionManager subscriptionManager = (SubscriptionManager) getActivity()
              .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo sir = subscriptionManager.getActiveSubscriptionInfo(mSubId);
        // Starting from mPhoneId keeps any earlier slot when the lookup returns nothing.
        int phoneId = mPhoneId;
        if (sir != null) {
            phoneId = sir.getSimSlotIndex();
            Log.d(TAG, "mPhoneId : " + phoneId);
        }
        mPhoneId = phoneId;
        mImsManager = ImsManager.getInstance(getActivity(), phoneId);
        mTelephonyManager = CarrierSimInfoQuery.getTelephonyManager(getActivity(), mSubId);
        mSwitchBar = activity.getSwitchBar();
        // The layout may lack an empty view, so every later use is null-checked.
        mEmptyView = (TextView) getView().findViewById(android.R.id.empty);
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mEmptyView != null) {
            if (getPreferenceScreen() != null) {
                // The empty view is shown only when the screen has no preferences, which after
                // onCreate normally leaves it hidden.
                boolean empty = getPreferenceScreen().getPreferenceCount() <= 0;
                mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
        if (mEmptyView != null) {
            mEmptyView.setText(R.string.wifi_calling_off_explanation);
        }
        // The enabler also receives this fragment, and it is resumed at once, with the
        // subscription id set first.
        mWifiCallingEnabler = new WifiCallingEnabler(activity, mSwitchBar, this, mEmptyView);
        mWifiCallingEnabler.setSubscriptionId(mSubId);
        mWifiCallingEnabler.onResume();
    }

    private Preference mNetworkPref;
    private SwitchPreference mPasspointPref;
    private SwitchPreference mInternationalWarningPref;
    private ListPreference mWfcModePref;
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onResume() {
        // An unset value counts as 1, so both switches start checked.
        int available_passpoint = Settings.Global.getInt(getResolver(),
                "passpoint_networks", 1);
        int preference_warning = Settings.Global.getInt(getResolver(),
                "internation_warning", 1);
        mPasspointPref.setChecked(available_passpoint == 1);
        mInternationalWarningPref.setChecked(preference_warning == 1);

        final boolean isRoaming = mTelephonyManager.isNetworkRoaming();
        final int wfcMode = mImsManager.getWfcMode(isRoaming);
        Log.d(TAG, "isRoaming = " + isRoaming + ", wfcMode = " + wfcMode);
        // This resource id is the summary when wifi calling is off for the user, and it stays in
        // place for a mode outside 0 to 2.
        int wfcEntries = 17041817;
        if (mImsManager.isWfcEnabledByUser()) {
            // Mode 0 maps to wifi only, 1 to cellular preferred and 2 to wifi preferred.
            switch (wfcMode) {
                case 0:
                    wfcEntries = R.string.wfc_mode_wifi_only;
                    break;
                case 1:
                    wfcEntries = R.string.wfc_mode_cellular_preferred;
                    break;
                case 2:
                    wfcEntries = R.string.wfc_mode_wifi_preferred;
                    break;
                default:
                    Log.d(TAG, "Unexpected WFC mode value: " + wfcMode);
                    break;
            }
        } else {
            wfcEntries = 17041817;
        }
        // The list selection follows the stored mode even when wifi calling is off.
        setListSelection(mWfcModePref, String.valueOf(wfcMode));
        if (null != mWfcModePref) {
            mWfcModePref.setSummary(wfcEntries);
        }
        if (mWifiCallingEnabler != null) {
            mWifiCallingEnabler.startListening(getActivity());
        }
        super.onResume();
    }

    /**
     * Selects the entry whose value equals objValue and falls back to index 0 when none matches;
     * for example the value "5" in a list of "0" to "2" gives -1 and so selects the first entry.
     * objValue must be a String, and the instanceof test is false only for null.
     */
    private static void setListSelection(ListPreference pref, Object objValue) {
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            int wfcValue = listPref.findIndexOfValue((String) objValue);
            Log.d(TAG, "getListSelIndex wfcValue = " + wfcValue);
            if (wfcValue < 0) {
                wfcValue = 0;
            }
            listPref.setValueIndex(wfcValue);
        }
    }
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The switch still shows its old state here, so a checked switch means the user is turning
        // it off: a dialog is shown and 0 is stored, otherwise 1 is stored. The switch is flipped
        // by hand, and returning true lets the preference apply newValue, which by then matches.
        if (preference.getKey().equals("button_use_passpoint_networks")) {
            if (mPasspointPref.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.passpoint_dialog_title)
                   .setMessage(R.string.passpoint_dialog_message)
                   .setPositiveButton(android.R.string.ok, new DialogDismissListener(0));
                AlertDialog dialog = builder.create();
                dialog.show();
                Settings.Global.putInt(getResolver(),
                "passpoint_networks", 0);
            } else {
                Settings.Global.putInt(getResolver(),
                "passpoint_networks", 1);
            }
           mPasspointPref.setChecked(!mPasspointPref.isChecked());
            return true;
        } else if (preference.getKey().equals("button_international_warning")) {
            if (mInternationalWarningPref.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.international_warning_dialog_title)
                   .setMessage(R.string.international_warning_dialog_message)
                   .setPositiveButton(android.R.string.ok, new DialogDismissListener(1));
                AlertDialog dialog = builder.create();
                dialog.show();
                Settings.Global.putInt(getResolver(),
                "internation_warning", 0);
            } else {
                Settings.Global.putInt(getResolver(),
                "internation_warning", 1);
            }
	     mInternationalWarningPref.setChecked(!mInternationalWarningPref.isChecked());
            return true;
        } else if (preference.getKey().equals("wifi_calling_key")) {
            setListSelection(mWfcModePref, newValue);
            // A value that is not a number throws NumberFormatException here.
            int wfcModeValue = Integer.valueOf(mWfcModePref.getValue());
            int currentWfcMode = mImsManager.getWfcMode(mTelephonyManager.isNetworkRoaming());
            Log.d(TAG, "onPreferenceChange WIFI_CALLING_KEY wfcModeValue = " + wfcModeValue
                       + ", currentWfcMode = "+ currentWfcMode);
            if (wfcModeValue != currentWfcMode) {
                mImsManager.setWfcMode(wfcModeValue, mTelephonyManager.isNetworkRoaming());
                mWfcModePref.setSummary(mWfcModePref.getEntry());
           }
        }
        // Returning false tells the list not to apply newValue again, since setListSelection
        // already did; unknown keys also end here.
        return false;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The location entry waits for a result under request code 100 and only logs when no
        // activity handles the action; the other two entries start activities without a result.
        if (preference.getKey().equals("wifi_calling_networks")) {
            Log.d(TAG, "WIFI_CALLING_NETWORKS");
            Intent intent = new Intent(getActivity(),
                                       WifiCallingNetworksActivity.class);
            startActivity(intent);
        } else if (preference.getKey().equals("wifi_calling_location")) {
            Log.d(TAG, "WIFI_CALLING_LOCATION");
            Intent intent = new Intent("com.longcheer.action.ADDR_MANGMENT");
            try {
                startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, " e = " + e.getMessage().toString());
            }
        } else if (preference.getKey().equals("wifi_calling_key")) {
            Log.d(TAG, "WIFI_CALLING_KEY");
            Intent mintent = new Intent();
            mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An explicit component in the system Settings app, opened in a new task.
            mintent.setComponent(new ComponentName("com.android.settings",
                      "com.android.settings.Settings$WifiCallingSettingsActivity"));
            startActivity(mintent);
        }
        // Every click is reported as handled, even for other keys.
        return true;
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String key) {
    }

    /**
     * Called by the enabler after the switch changed: the mode list and the networks list are
     * usable only while wifi calling is on.
     */
    public final void updateState() {
        // mSwitchBar is set in onActivityCreated, so this must not be called before then.
        final boolean wfcEnabled = mSwitchBar.getSwitch().isChecked();
        mWfcModePref.setEnabled(wfcEnabled);
        mNetworkPref.setEnabled(wfcEnabled);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
