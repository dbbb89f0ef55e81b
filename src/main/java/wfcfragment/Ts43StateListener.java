/*
 * A local binder handed to the entitlement service. State changes are logged and forwarded to the
 * fragment's showState on the UI thread; websheet posts are only logged.
 */
package wfcfragment;

import android.app.Activity;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import ipc.StateListener;

/**
 * Client 1 of the TS.43 entitlement service: shows each state change on the fragment's screen.
 */
final class Ts43StateListener extends Binder implements StateListener {
    final Ts43WfcFragment fragment;

    Ts43StateListener(Ts43WfcFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void onStateChange(int slotId, final String state, Bundle extras) {
        Log.d("Ts43WfcFragment", "onStateChange(), slotId:" + slotId + ", state:" + state);
        Activity activity = fragment.getActivity();
        // Calls come in off the UI thread. getActivity is null once the fragment is detached, and
        // the update is then dropped.
        if (activity != null) {
            // state is final so the lambda can capture it for the UI-thread call.
            activity.runOnUiThread(() -> fragment.showState(state));
        }
    }

    @Override
    public void onWebsheetPost(int slotId, String url, String postData) {
        Log.d("Ts43WfcFragment", "onWebsheetPost(), slotId:" + slotId + ", url:" + url);
    }
}
