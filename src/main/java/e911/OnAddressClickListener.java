/*
 * Handles the address form's buttons. Save gathers the entered fields into an address through the
 * fragment's static collectAddress and reports it as selected, cancel reports cancellation, and
 * clicks on other views do nothing.
 */
package e911;

import android.util.Log;
import android.view.View;

import com.evdaro.ms.smf.R;

final class OnAddressClickListener implements View.OnClickListener {
  final E911AddressFragment fragment;
  
  OnAddressClickListener(E911AddressFragment addressFragment) {
    fragment = addressFragment;
  }

  @Override
  public final void onClick(View v) {
    Log.d("OP12E911AddressFragment", "onClick, v:" + v);

    if (v == fragment.rootView.findViewById(R.id.e911_save)) {
      fragment.callback.onAddressSelected(E911AddressFragment.collectAddress(fragment));
    } else if (v == fragment.rootView.findViewById(R.id.e911_cancel)) {
      fragment.callback.onCancelled();
    }
  }
}
