/*
 * Keeps a settings switch bar in step with the Wi-Fi calling setting held by ImsManager.
 * startListening registers this object on the switch bar, reads the user's saved setting and
 * applies it to the UI; onSwitchChanged then handles user flips. A flip is refused while TTY mode
 * is on. It opens an address-management screen when the device is unprovisioned and the operator
 * needs E911 address checks. Otherwise it writes the setting, switching Wi-Fi on when enabling.
 * applyWfcState is the single place that updates the switch, toggle, fragment and status label.
 * stopListening must pair with startListening so programmatic toggles don't re-enter
 * onSwitchChanged.
 */
package app.telrelor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;

import app.preference.PreferenceCallback;
import app.widget.OnSwitchChangeListener;

import com.android.ims.ImsManager;
import com.eltador.sprint.telrelor.SprintWifiCallingFragment;
import com.eltador.sprint.telrelor.WifiCallingActivity;
import com.eltador.sprint.telrelor.widget.SwitchBar;
import com.eltador.sprint.telrelor.widget.ToggleSwitch;
import com.evdaro.ms.smf.R;
import com.up.common.operator.CarrierSimInfoQuery;

public final class WifiCallingEnabler implements OnSwitchChangeListener, PreferenceCallback  {
    private Context context;
    /**
     * True only between startListening and stopListening; setToggleChecked reads it to decide
     * whether to detach and reattach.
     */
    private boolean listening;
    private ToggleSwitch toggle;
    private SwitchBar switchBar;
    private SprintWifiCallingFragment fragment;
    /**
     * Stays 0 until setSubscriptionId is called; used for the operator lookup and as the intent
     * extra.
     */
    private int subscriptionId;
    /**
     * Shown while Wi-Fi calling is off and hidden while on; every use null-checks it.
     */
    public TextView statusView;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private ImsManager imsManager;

    public WifiCallingEnabler(WifiCallingActivity context, SwitchBar switchBar, SprintWifiCallingFragment fragment, TextView statusView) {
        this.context = context;
        this.toggle = switchBar.getSwitch();
        this.switchBar = switchBar;
        this.listening = false;
        this.fragment = fragment;
        this.statusView = statusView;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Bound once with argument 0, independent of the subscription id set later.
        imsManager = ImsManager.getInstance(context, 0);
    }
    /**
     * Does nothing if the toggle already matches. Otherwise the listener is removed first so that
     * setChecked doesn't fire onSwitchChanged and loop back into the setting writes; it is
     * re-added only if it was registered.
     */
    private void setToggleChecked(boolean checked) {
        if (checked != toggle.isChecked()) {
            if (listening) {
                switchBar.removeOnSwitchChangeListener(this);
            }
            toggle.setChecked(checked);
            if (listening) {
                switchBar.addOnSwitchChangeListener(this);
            }
        }
    }
    private void applyWfcState(boolean enabled) {
        // A nonzero TTY setting overrides the request: the UI is forced off and the stored setting
        // is written false, even when enabled is true.
        if (Settings.Global.getInt(context.getContentResolver(), "tty_mode_enable", 0) == 0) {
            this.switchBar.setSwitchState(enabled);
            this.setToggleChecked(enabled);
            this.fragment.updateState();
            if (enabled) {
                if (this.statusView != null) {
                    this.statusView.setVisibility(View.GONE);
                }
            } else {
                if (this.statusView != null) {
                    this.statusView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            this.switchBar.setSwitchState(false);
            this.setToggleChecked(false);
            this.fragment.updateState();
            if (this.statusView != null) {
                this.statusView.setVisibility(View.VISIBLE);
            }
            ImsManager.setWfcSetting(this.context, false);
        }
    }
    @Override
    public void onPreferenceEvent(Preference preference) {
    }
    @Override
    public void onSwitchChanged(boolean isChecked) {
        Log.d("WifiCallingEnabler","onSwitchChanged isChecked = "+isChecked);
        // With TTY on, the flip is undone and a toast explains it, leaving settings untouched.
        if (Settings.Global.getInt(this.context.getContentResolver(), "tty_mode_enable", 0) != 0) {
            this.setToggleChecked(false);
            Toast.makeText(this.context, R.string.wifi_calling_tty_toast, Toast.LENGTH_SHORT).show();
        } else {
            boolean provisioned = SystemProperties.getBoolean("persist.sys.wfc.provision", false);
            String currentOperator = CarrierSimInfoQuery.getInstance().getCurrentOperator(this.context, this.subscriptionId);
            // Settings change directly only if the provisioning property is set or the current
            // operator needs no E911 address authorisation.
            if (provisioned || !CarrierSimInfoQuery.getInstance().isPerformE911AddressAuth(currentOperator)) {
                // Wi-Fi is turned on only when enabling and the Wi-Fi network isn't already
                // CONNECTED; the getNetworkInfo result is used without a null check.
                if (isChecked && this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED) {
                    this.wifiManager.setWifiEnabled(true);
                }

                if (isChecked) {
                    // Both the base and the roaming preference are set true before the UI refresh.
                    ImsManager.setWfcSetting(this.context, true);
                    ImsManager.setWfcRoamingSetting(this.context, true);
                    this.applyWfcState(true);
                } else {
                    this.disableWfc();
                }
            } else {
                Log.d("WifiCallingEnabler","isWfcProvisionedOnDevice: wfcProvison return true");
                // In this branch no setting is written; the address screen is launched with the
                // subscription id, and a missing handler is only logged.
                Intent intent = new Intent();
                intent.setAction("com.longcheer.action.ADDR_MANGMENT");
                intent.putExtra("current_sub_id", this.subscriptionId);

                try {
                    this.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d("WifiCallingEnabler"," e = " + e.getMessage().toString());
                }
            }
        }
    }
    /**
     * Writes the setting off first, then refreshes the UI through applyWfcState.
     */
    public void  disableWfc(){
        ImsManager.setWfcSetting(this.context, false);
        this.applyWfcState(false);
    }
    public void stopListening(){
        switchBar.removeOnSwitchChangeListener(this);
        this.listening = false;
    }
    /**
     * Adopts the new context for later setting and settings-provider calls; the system-service
     * managers keep the ones from construction.
     */
    public void startListening(Context context) {
        if (this.context != context) {
            this.context = context;
        }

        this.switchBar.addOnSwitchChangeListener(this);
        this.listening = true;
        // The UI starts from the saved user choice, not from the current toggle position.
        boolean isWfcEnabled = this.imsManager.isWfcEnabledByUser();
        Log.d("WifiCallingEnabler","isWfcEnabed = " + isWfcEnabled);
        this.applyWfcState(isWfcEnabled);
    }
    /**
     * Moves the UI to off without writing the setting unless TTY mode is on, in which case
     * applyWfcState writes it false.
     */
    public void resetState() {
        this.applyWfcState(false);
    }

    public void setSubscriptionId(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Forwards the host's pause to the switch bar; onResume mirrors it.
     */
    public void onPause() {
        this.switchBar.pause();
    }

    public void onResume() {
        this.switchBar.resume();
    }
}
