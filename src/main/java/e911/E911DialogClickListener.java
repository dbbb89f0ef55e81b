/*
 * Acts as the shared click handler for the address dialogs' save, edit and cancel buttons. It
 * compares the clicked view with each button found in the dialog and calls the matching callback
 * method with the dialog's address. The dialog is dismissed after any click, even one that matches
 * no button.
 */
package e911;

import android.util.Log;
import android.view.View;

import com.evdaro.ms.smf.R;

final class E911DialogClickListener implements View.OnClickListener {
  final E911DialogFragment dialog;

  E911DialogClickListener(E911DialogFragment dialogFragment) {
    this.dialog = dialogFragment;
  }

  @Override
  public final void onClick(View v) {
    Log.d("E911DialogFragment", "onClick, v:" + v);
    Log.d("E911DialogFragment", "findViewById(R.id.save):" + dialog.dialog.findViewById(R.id.e911_save));
    if (v == this.dialog.dialog.findViewById(R.id.e911_save)) {
      // In dialog 4 the save button reports a save; in the other dialogs it reports a
      // confirmation.
      if (this.dialog.dialogId == 4) {
        this.dialog.callback.onAddressSaved(this.dialog.address);
      } else {
        this.dialog.callback.onAddressConfirmed(this.dialog.address);
      }
    } else if (v == this.dialog.dialog.findViewById(R.id.e911_edit)) {
      this.dialog.callback.onAddressEdited(this.dialog.address);
    } else if (v == this.dialog.dialog.findViewById(R.id.e911_cancel)) {
      this.dialog.callback.onSkipped();
    }

    this.dialog.dismiss();
  }
}
