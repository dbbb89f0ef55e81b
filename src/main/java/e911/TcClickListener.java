package e911;

import android.util.Log;
import android.view.View;

final class TcClickListener implements View.OnClickListener {
  final OP12TcFragment tcFragment;

  TcClickListener(OP12TcFragment fragment) {
    this.tcFragment = fragment;
  }

  @Override
  public final void onClick(View v) {
    Log.d("OP12TCFragment", "v:" + v);

    // Edit forwards tcItem to onAddressEdited; cancel notifies the callback; other views are
    // ignored.
    if (v == this.tcFragment.rootView.findViewById(2131361998)) {
      this.tcFragment.callback.onAddressEdited(this.tcFragment.tcItem);
    } else if (v == this.tcFragment.rootView.findViewById(2131361960)) {
      this.tcFragment.callback.onCancelled();
    }
  }
}
