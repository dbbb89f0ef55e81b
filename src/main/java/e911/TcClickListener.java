/*
 * Handles the two buttons of the OP12TcFragment screen. Accept reports the fragment's tcItem
 * through onAddressEdited, cancel reports onCancelled, and clicks on other views are ignored.
 */
package e911;

import android.util.Log;
import android.view.View;

import com.evdaro.ms.smf.R;

final class TcClickListener implements View.OnClickListener {
  final OP12TcFragment tcFragment;

  TcClickListener(OP12TcFragment fragment) {
    this.tcFragment = fragment;
  }

  @Override
  public final void onClick(View v) {
    Log.d("OP12TCFragment", "v:" + v);

    if (v == this.tcFragment.rootView.findViewById(R.id.e911_tc_accept)) {
      this.tcFragment.callback.onAddressEdited(this.tcFragment.tcItem);
    } else if (v == this.tcFragment.rootView.findViewById(R.id.e911_cancel)) {
      this.tcFragment.callback.onCancelled();
    }
  }
}
