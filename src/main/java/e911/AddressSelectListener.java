/*
 * Handles the use-suggestion button of the suggestions dialog. It reads which radio button is
 * checked, maps that id back to an entry in the dialog's address list, reports that address
 * through the dialog's callback and then closes the dialog.
 */
package e911;

import android.view.View;
import android.widget.RadioGroup;

import login.Address;

final class AddressSelectListener implements View.OnClickListener {
  final E911DialogFragment dialog;
  final RadioGroup radioGroup;

  AddressSelectListener(E911DialogFragment dialogFragment, RadioGroup radioGroup) {
    this.dialog = dialogFragment;
    this.radioGroup = radioGroup;
  }

  @Override
  public final void onClick(View v) {
    // The checked id picks the list entry, so checked id 3 reads addresses index 2.
    int selectId = this.radioGroup.getCheckedRadioButtonId();
    // Suggested addresses use radio ids starting at 1
    Address mSelectedAddress = (Address)this.dialog.addresses.get(selectId - 1);
    this.dialog.callback.onAddressSelected(mSelectedAddress);
    this.dialog.dismiss();
  }
}
