/*
 * Reacts when a dialog shown by E911AddressActivity is cancelled. If that dialog is the activity's
 * progress dialog, it cancels and clears any running request task and tells the address client to
 * cancel its request. It then finishes the activity if no E911 state is set, or otherwise resets
 * the state to user interaction.
 */
package com.eltador.vzw.settings.wfc.ui;

import android.content.DialogInterface;
import android.util.Log;

final class CancelStateListener implements
        android.content.DialogInterface.OnCancelListener {
    final E911AddressActivity activity;

    CancelStateListener(E911AddressActivity addressactivity) {
        activity = addressactivity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        Log.d("OP12E911AddressActivity",
                (new StringBuilder())
                        .append("onCancel:")
                        .append(dialoginterface)
                        .toString());
        // Cancelling the progress dialog aborts the pending request
        if (activity.mProgressDialog == dialoginterface) {
            if (activity.mRequestTask != null) {
                activity.mRequestTask.cancel(true);
                E911AddressActivity.clearRequestTask(activity);
            }
            activity.mAddressClient.cancelRequest();
        }
        // This check runs for any cancelled dialog, not only the progress dialog.
        if (E911AddressActivity.E911States.STATE_E911_NO_STATE ==
        activity.mCurrentState) {
            activity.finish();
        } else {
            Log.d("OP12E911AddressActivity", "reset state to STATE_E911_USER_INTERACTION");
            activity.mCurrentState = E911AddressActivity.E911States.STATE_E911_USER_INTERACTION;
        }
    }
}
