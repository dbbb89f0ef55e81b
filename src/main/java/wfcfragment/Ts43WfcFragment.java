/*
 * Replaces the base view with a single TextView. After the base class has set subId, it derives
 * the slot from it and binds EntitlementService. The connection callback registers the listener,
 * shows the current state and starts a check; onDestroy reverses the registration and the binding.
 */
package wfcfragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltador.ts43.entitlement.EntitlementService;
import com.evdaro.ms.smf.R;

import ipc.EntitlementServiceStub;

/**
 * Wi-Fi calling screen of the TS43 module. It binds the TS.43 entitlement service, listens as its
 * client 1, starts an entitlement check of the slot and shows the entitlement state.
 */
public class Ts43WfcFragment extends WfcFragment implements ServiceConnection {
    /**
     * This is null until the service connects and again after it disconnects; onDestroy checks it
     * before unregistering.
     */
    EntitlementServiceStub service;
    private int slotId;
    private TextView stateView;
    private final Ts43StateListener listener = new Ts43StateListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stateView = new TextView(inflater.getContext());
        return stateView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // super.onActivityCreated must come first, because it sets subId.
        slotId = SubscriptionManager.getSlotIndex(subId);
        getActivity().bindService(new Intent(getActivity(), EntitlementService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (service != null) {
            try {
                // Client id 1 matches the registration in onServiceConnected.
                service.unregisterStateListener(slotId, listener, 1);
            } catch (RemoteException e) {
            }
        }
        getActivity().unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // asInterface returns null for a binder from another process, and the connection is then
        // ignored.
        service = EntitlementServiceStub.asInterface(binder);
        if (service == null) {
            return;
        }
        try {
            service.registerStateListener(slotId, listener, 1);
            // The current state is shown before the check starts, so the screen has text before
            // the first change arrives.
            showState(service.getCurrentEntitlementState(slotId));
            // Timer and retry are both passed as 0.
            service.startEntitlementCheck(slotId, 0, 0);
        } catch (RemoteException e) {
            Log.e("Ts43WfcFragment", "onServiceConnected: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /**
     * "entitled", "pending", or any other state as not available.
     */
    final void showState(String state) {
        // The guard covers calls that arrive before onCreateView. For example, "pending" maps to
        // the pending string, while null or "other" maps to not entitled.
        if (stateView != null) {
            stateView.setText("entitled".equals(state) ? R.string.ts43_state_entitled
                    : "pending".equals(state) ? R.string.ts43_state_pending : R.string.ts43_state_not_entitled);
        }
    }
}
