/*
 * Fills the form from the Address stored in the fragment's arguments. It hands itself to one
 * shared text watcher, a spinner listener, and one click listener used by both save and cancel;
 * those helpers call back into isFormValid and collectAddress. onAttach must run first, because it
 * casts the host activity to E911UiCallback and keeps it.
 */
package e911;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evdaro.ms.smf.R;

import java.util.Arrays;

import login.Address;

/**
 * The emergency address form, filled from the given address when there is one. Save is enabled
 * only while every field but the apartment is filled and a state is chosen.
 */
public final class E911AddressFragment extends Fragment {
  E911UiCallback callback;
  View rootView;
  Button saveButton;
  private Address address;
  private EditText houseNumber;
  private EditText road;
  private EditText location;
  private EditText city;
  private EditText zip;
  private Spinner state;

  /** The form the framework uses when it re-creates the fragment; the address comes from the arguments. */
  public E911AddressFragment() {
  }

  /**
   * The address is stored as a Serializable under "address", so it survives re-creation;
   * onCreateView reads it back from there.
   */
  public E911AddressFragment(Address addressIn) {
    Bundle arguments = new Bundle();
    arguments.putSerializable("address", addressIn);
    setArguments(arguments);
  }

  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // A host activity that does not implement E911UiCallback makes this cast throw
    // ClassCastException.
    this.callback = (E911UiCallback)activity;
  }

  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // This is null when the arguments hold no address; the fields then stay empty and the spinner
    // stays at its first entry.
    this.address = (Address)getArguments().getSerializable("address");
    this.rootView = inflater.inflate(R.layout.e911_address_form, container, false);
    this.houseNumber = (EditText)this.rootView.findViewById(R.id.e911_house_number);
    this.road = (EditText)this.rootView.findViewById(R.id.e911_road);
    this.location = (EditText)this.rootView.findViewById(R.id.e911_location);
    this.city = (EditText)this.rootView.findViewById(R.id.e911_city);
    this.zip = (EditText)this.rootView.findViewById(R.id.e911_zip);
    this.state = (Spinner)this.rootView.findViewById(R.id.e911_state);
    this.saveButton = (Button)this.rootView.findViewById(R.id.e911_save);
    if (this.address != null) {
      this.houseNumber.setText(this.address.houseNumber);
      this.road.setText(this.address.road);
      this.location.setText(this.address.location);
      this.city.setText(this.address.city);
      this.zip.setText(this.address.zip);
      // indexOf gives -1 when the saved state is not in e911_states. Math.max maps that to
      // position 0, which isFormValid counts as no state chosen: an unknown "ZZ" shows the first
      // entry and keeps save disabled.
      int position = Arrays.asList(this.getResources().getStringArray(R.array.e911_states)).indexOf(this.address.state);
      this.state.setSelection(Math.max(position, 0));
    }
    AddressTextWatcher watcher = new AddressTextWatcher(this);
    // The location field gets the watcher as well, so editing it also re-checks the form, although
    // isFormValid does not look at it.
    for (EditText field : new EditText[] {this.houseNumber, this.road, this.location, this.city, this.zip}) {
      field.addTextChangedListener(watcher);
    }
    this.state.setOnItemSelectedListener(new AddressSpinnerListener(this));
    View.OnClickListener clickListener = new OnAddressClickListener(this);
    this.saveButton.setOnClickListener(clickListener);
    this.rootView.findViewById(R.id.e911_cancel).setOnClickListener(clickListener);
    // This sets the starting state, so a complete prefilled address is savable without waiting for
    // an edit.
    this.saveButton.setEnabled(this.isFormValid());
    return this.rootView;
  }

  /**
   * Spinner position 0 counts as no choice. For example, all four text fields filled with the
   * state still at 0 gives false.
   */
  final boolean isFormValid() {
    return this.houseNumber.length() > 0 && this.road.length() > 0 && this.city.length() > 0
        && this.zip.length() > 0 && this.state.getSelectedItemPosition() > 0;
  }

  /**
   * This is static and takes the fragment, so the package's listeners can build the Address. It
   * passes house number, road, location, city, selected state and zip in that order, with the
   * country fixed to "US".
   */
  static Address collectAddress(E911AddressFragment fragment) {
    return new Address(fragment.houseNumber.getText().toString(), fragment.road.getText().toString(),
        fragment.location.getText().toString(), fragment.city.getText().toString(),
        (String)fragment.state.getSelectedItem(), fragment.zip.getText().toString(), "US");
  }
}
