/*
 * Finishes E911AddressActivity when a dialog button is clicked. Mode 0 and every other mode both
 * call finish, so mode does not change the outcome.
 */
package com.eltador.vzw.settings.wfc.ui;

import android.content.DialogInterface;

final class FinishOnClickListener
        implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    final E911AddressActivity activity;

    public FinishOnClickListener(E911AddressActivity addressactivity, int modeIn) {
        mode = modeIn;
        activity = addressactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        switch (mode) {
        case 0:
            activity.finish();
            return;

        default:
            activity.finish();
            return;
        }
    }
}
