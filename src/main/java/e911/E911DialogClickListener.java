package e911;

import android.util.Log;
import android.view.View;

final class E911DialogClickListener implements View.OnClickListener {
  final E911DialogFragment dialog;

  E911DialogClickListener(E911DialogFragment dialogFragment) {
    this.dialog = dialogFragment;
  }

  @Override
  public final void onClick(View v) {
    Log.d("E911DialogFragment", "onClick, v:" + v);
    Log.d("E911DialogFragment", "findViewById(R.id.save):" + dialog.dialog.findViewById(2131362314));
    // The same button saves in dialog 4 and confirms in every other dialog.
    if (v == this.dialog.dialog.findViewById(2131362314)) {
      if (this.dialog.dialogId == 4) {
        this.dialog.callback.onAddressSaved(this.dialog.address);
      } else {
        this.dialog.callback.onAddressConfirmed(this.dialog.address);
      }
    } else if (v == this.dialog.dialog.findViewById(2131362062)) {
      this.dialog.callback.onAddressEdited(this.dialog.address);
    } else if (v == this.dialog.dialog.findViewById(2131361960)) {
      // Clicks on views matched by none of these branches notify no callback.
      this.dialog.callback.onSkipped();
    }

    // Every click dismisses the dialog, whichever branch ran.
    this.dialog.dismiss();
  }
}
