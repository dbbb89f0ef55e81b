/*
 * Keeps the address form's save button in step with its text fields: after each edit it asks the
 * fragment whether the form is valid and sets the button to match.
 */
package e911;

import android.text.Editable;
import android.text.TextWatcher;

final class AddressTextWatcher implements TextWatcher {
  final E911AddressFragment fragment;

  AddressTextWatcher(E911AddressFragment addressFragment) {
    fragment = addressFragment;
  }

  public final void afterTextChanged(Editable e) {
    this.fragment.saveButton.setEnabled(this.fragment.isFormValid());
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  public final void onTextChanged(CharSequence s, int start, int before, int count) {
  }
}
