/*
 * Reads current_sub_id, gets that slot's ImsManager and hooks into the host's SwitchBar. The bar
 * starts from the user's Wi-Fi calling setting, and each flip is written back through
 * setWfcSetting. The host must be an EmptyWFCPreferenceActivity; onDestroyView detaches the
 * listener and hides the bar.
 */
package wfcfragment;

import android.app.Fragment;
import android.os.Bundle;
import android.telephony.SubscriptionManager;
import android.widget.Switch;

import com.android.ims.ImsManager;
import com.eltador.settings.wfc.EmptyWFCPreferenceActivity;
import com.eltador.settings.widget.SwitchBar;

import switchwidget.OnSwitchChangeListener;

/**
 * Wi-Fi calling on/off for the subscription given as current_sub_id, shown and changed through the
 * activity's SwitchBar. The carrier fragments build on it.
 */
public class WfcFragment extends Fragment implements OnSwitchChangeListener {
    /**
     * Set in onActivityCreated, so subclasses can use it only after calling super there.
     */
    protected int subId;
    protected ImsManager imsManager;
    private SwitchBar switchBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        subId = getArguments().getInt("current_sub_id", SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        imsManager = ImsManager.getInstance(getActivity(), SubscriptionManager.getSlotIndex(subId));
        switchBar = ((EmptyWFCPreferenceActivity) getActivity()).getSwitchBar();
        switchBar.setChecked(imsManager.isWfcEnabledByUser());
        switchBar.addOnSwitchChangeListener(this);
        switchBar.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener keeps a later flip of the shared bar from reaching this fragment's
        // ImsManager.
        switchBar.removeOnSwitchChangeListener(this);
        switchBar.hide();
    }

    @Override
    public void onSwitchChanged(Switch switchView, boolean isChecked) {
        imsManager.setWfcSetting(isChecked);
    }
}
