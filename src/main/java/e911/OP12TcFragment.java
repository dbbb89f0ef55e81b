package e911;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.evdaro.ms.smf.R;

import login.Address;

/**
 * Terms and conditions of the emergency address. Accept is enabled only while the box is
 * checked, and hands tcItem on to the address form.
 */
public final class OP12TcFragment extends Fragment {
  E911UiCallback callback;
  View rootView;
  Button acceptButton;
  Address tcItem;

  /** The form the framework uses when it re-creates the fragment; the address comes from the arguments. */
  public OP12TcFragment() {
  }

  public OP12TcFragment(Address tcItemIn) {
    Bundle arguments = new Bundle();
    arguments.putSerializable("address", tcItemIn);
    setArguments(arguments);
  }

  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    this.callback = (E911UiCallback)activity;
  }

  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.tcItem = (Address)getArguments().getSerializable("address");
    this.rootView = inflater.inflate(R.layout.e911_tc, container, false);
    this.acceptButton = (Button)this.rootView.findViewById(R.id.e911_tc_accept);
    this.acceptButton.setEnabled(false);
    ((CheckBox)this.rootView.findViewById(R.id.e911_tc_agree)).setOnCheckedChangeListener(new TcCheckedListener(this));
    View.OnClickListener clickListener = new TcClickListener(this);
    this.acceptButton.setOnClickListener(clickListener);
    this.rootView.findViewById(R.id.e911_cancel).setOnClickListener(clickListener);
    return this.rootView;
  }
}
