/*
 * Click listener that dismisses the dialog whichever button was pressed; both branches dismiss, so
 * the action value given to the constructor doesn't change the result.
 */
package com.eltador.sprint.telrelor;

import android.content.DialogInterface;

final class DialogDismissListener
        implements android.content.DialogInterface.OnClickListener {
    public final int action;

    public DialogDismissListener(int i) {
        action = i;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        switch (action) {
            case 0:
		dialoginterface.dismiss();
		break;
            default:
		dialoginterface.dismiss();
		break;
        }
    }
}
