/*
 * Swaps which action button the suggestions dialog shows as the radio selection changes, following
 * the id scheme that the dialog sets up.
 */
package e911;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

final class RadioCheckedListener implements RadioGroup.OnCheckedChangeListener {
  final RadioGroup radioGroup;
  final Button firstButton;
  final Button secondButton;

  RadioCheckedListener(RadioGroup group, Button button1, Button button2) {
    radioGroup = group;
    firstButton = button1;
    secondButton = button2;
  }

  public final void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
    android.util.Log.d("E911DialogFragment", "mRadioGroupCheckedListener:checkedId:" + radioButtonId);
    // Id 0 is the user's own address; any higher id is one of the suggested addresses
    this.firstButton.setVisibility(radioButtonId > 0 ? View.GONE : View.VISIBLE);
    this.secondButton.setVisibility(radioButtonId > 0 ? View.VISIBLE : View.GONE);
  }
}
