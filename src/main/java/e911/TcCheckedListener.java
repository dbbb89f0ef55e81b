/*
 * Ties the OP12TcFragment accept button to the checkbox, so accept is enabled only while the box
 * is checked.
 */
package e911;

import android.widget.CompoundButton;

final class TcCheckedListener implements CompoundButton.OnCheckedChangeListener {
  final OP12TcFragment tcFragment;

  TcCheckedListener(OP12TcFragment fragment) {
    this.tcFragment = fragment;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    this.tcFragment.acceptButton.setEnabled(isChecked);
  }
}
