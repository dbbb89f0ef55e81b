/*
 * Re-checks the address form whenever a spinner selection changes, and enables the save button
 * only while the fragment reports the form as valid. Clearing the selection leaves the button as
 * it was.
 */
package e911;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

final class AddressSpinnerListener implements AdapterView.OnItemSelectedListener {
  final E911AddressFragment fragment;

  AddressSpinnerListener(E911AddressFragment addressFragment) {
    fragment = addressFragment;
  }

  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    Log.d("OP12E911AddressFragment", "onItemSelected");
    fragment.saveButton.setEnabled(fragment.isFormValid());
  }

  @Override
  public final void onNothingSelected(AdapterView<?> parent) {
  }
}
