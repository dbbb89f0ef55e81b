package e911;

import android.util.Log;
import android.view.View;

/**
 * Routes address-form clicks: one button passes the collected address on, another cancels; other
 * views are ignored.
 */
final class OnAddressClickListener implements View.OnClickListener {
  final E911AddressFragment fragment;
  
  OnAddressClickListener(E911AddressFragment addressFragment) {
    fragment = addressFragment;
  }

  @Override
  public final void onClick(View v) {
    Log.d("OP12E911AddressFragment", "onClick, v:" + v);

    // Views are matched by identity against lookups in the fragment's root view.
    if (v == fragment.rootView.findViewById(2131362314)) {
      fragment.callback.onAddressSelected(E911AddressFragment.collectAddress(fragment));
    } else if (v == fragment.rootView.findViewById(2131361960)) {
      fragment.callback.onCancelled();
    }
  }
}
