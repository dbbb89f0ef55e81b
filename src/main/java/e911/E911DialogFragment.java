/*
 * Builds one of four address dialogs chosen by a dialog id. Dialog 2 shows the user's address with
 * save, edit and cancel; dialog 3 lists suggested addresses as radio buttons; dialog 4 shows a
 * saved address with save and cancel; dialog 5 offers only edit and cancel. The public constructor
 * packs the id, address and list into arguments, and onCreateDialog reads them back. The host
 * activity must implement E911UiCallback, which onAttach checks, and the listener classes read
 * this fragment's package-private fields to report the user's choice through that callback.
 */
package e911;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evdaro.ms.smf.R;

import java.util.ArrayList;
import java.util.Iterator;

import login.Address;

public final class E911DialogFragment extends DialogFragment {
  /**
   * Set in onAttach from the host activity; every button outcome is reported through it.
   */
  E911UiCallback callback;
  Address address;
  /**
   * Suggestions for dialog 3; the radio button with id n stands for entry n-1.
   */
  ArrayList addresses;
  /**
   * Rebuilt on each onCreateDialog; the click listener finds its buttons through this field.
   */
  Dialog dialog = null;
  /**
   * Chooses the layout in onCreateDialog, and for 4 makes save report onAddressSaved instead of
   * onAddressConfirmed.
   */
  int dialogId;
  /**
   * One listener serves the save, edit and cancel buttons of every layout.
   */
  private View.OnClickListener clickListener = new E911DialogClickListener(this);

  /** The form the framework uses when it re-creates the fragment; the values come from the arguments. */
  public E911DialogFragment() {
  }

  /**
   * Values are kept only as arguments and not in fields, so onCreateDialog reads them the same way
   * whether the fragment was built here or re-created.
   */
  public E911DialogFragment(int dialogIdIn, Address addressIn, ArrayList addressesIn) {
    Bundle arguments = new Bundle();
    arguments.putInt("dialog_id", dialogIdIn);
    arguments.putSerializable("address", addressIn);
    arguments.putSerializable("addresses", addressesIn);
    setArguments(arguments);
  }

  private void populateAddress(TextView addressText) {
    Log.d("E911DialogFragment", "mUserAddress:" + address);
    // Produces two lines, for example "12 Main St" then "Springfield, IL".
    String s = address.houseNumber + " " + address.road + "\n" + address.city + ", " + address.state;
    addressText.setText(s);
  }

  public final void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // A failed cast is rethrown with a message naming the activity, so a host without the
      // interface fails when the fragment attaches rather than on the first click.
      this.callback = (E911UiCallback)activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement E911UiCallback");
    }
  }

  /**
   * Calls no callback method, so the host is not told when the dialog is cancelled.
   */
  public final void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    Log.d("E911DialogFragment", "onCancel, reset state to STATE_E911_USER_INTERACTION");
  }

  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    // The arguments are read on every creation, so the fields always match the bundle.
    this.dialogId = getArguments().getInt("dialog_id");
    this.address = (Address)getArguments().getSerializable("address");
    this.addresses = (ArrayList)getArguments().getSerializable("addresses");
    Log.d("E911DialogFragment", "onCreateDialog, Dialog id:" + this.dialogId);
    this.dialog = null;
    TextView addressText;
    Button saveButton;
    TextView savedAddressText;
    Button editButton;
    Button cancelButton;
    TextView confirmAddressText;
    switch (this.dialogId) {
      case 2:
        this.dialog = new Dialog(this.getActivity());
        this.dialog.setContentView(R.layout.e911_address_dialog);
        // Touches outside the dialog do not close it.
        this.dialog.setCanceledOnTouchOutside(false);
        addressText = (TextView)this.dialog.findViewById(R.id.e911_address_text);
        this.populateAddress(addressText);

        saveButton = (Button)this.dialog.findViewById(R.id.e911_save);
        editButton = (Button)this.dialog.findViewById(R.id.e911_edit);
        cancelButton = (Button)this.dialog.findViewById(R.id.e911_cancel);
        saveButton.setOnClickListener(this.clickListener);
        editButton.setOnClickListener(this.clickListener);
        cancelButton.setOnClickListener(this.clickListener);
        break;

      case 3:
        this.dialog = new Dialog(this.getActivity());
        this.dialog.setContentView(R.layout.e911_suggestions_dialog);
        this.dialog.setCanceledOnTouchOutside(false);
        RadioGroup mRadioGroup = (RadioGroup)this.dialog.findViewById(R.id.e911_radio_group);
        RadioButton mRadioButton0 = (RadioButton)this.dialog.findViewById(R.id.e911_user_address);
        // The user's own address takes id 0, suggestions follow from 1
        mRadioButton0.setId(0);

        Button mConfirmButton = (Button)this.dialog.findViewById(R.id.e911_save);
        Button mUseSuggestionButton= (Button)this.dialog.findViewById(R.id.e911_use_suggestion);
        Button mEditButton  = (Button)this.dialog.findViewById(R.id.e911_edit);
        Button mCancelButton = (Button)this.dialog.findViewById(R.id.e911_cancel);
        // As the selection moves between id 0 and the suggestions, this listener swaps whether
        // confirm or use-suggestion is visible.
        mRadioGroup.setOnCheckedChangeListener(new RadioCheckedListener(mRadioGroup, mConfirmButton, mUseSuggestionButton));
        mConfirmButton.setOnClickListener(this.clickListener);
        mUseSuggestionButton.setOnClickListener(new AddressSelectListener(this, mRadioGroup));
        mEditButton.setOnClickListener(this.clickListener);
        mCancelButton.setOnClickListener(this.clickListener);
        // The dialog starts with use-suggestion hidden, matching the state in which id 0 is
        // checked.
        mUseSuggestionButton.setVisibility(View.GONE);
        mRadioButton0.setChecked(true);
        Log.d("E911DialogFragment", "mUserAddress:" + this.address);
        String s = this.address.houseNumber + " " + this.address.road + "\n" + this.address.city + ", " + this.address.state;
        mRadioButton0.setText(s);
        Log.d("E911DialogFragment", "address array:" + this.addresses);
        // Ids run 1, 2, 3 in list order, so two suggestions get ids 1 and 2 and map back to
        // entries 0 and 1.
        int addressId = 1;

        for (Iterator addressIterator = this.addresses.iterator(); addressIterator.hasNext(); ++addressId) {
          // This local hides the field of the same name; the field still holds the user's address.
          Address address = (Address)addressIterator.next();
          s = address.houseNumber + " " + address.road + "\n" + address.city + ", " + address.state;
          Log.d("E911DialogFragment", "id:" + addressId + ", address:" + s);
          RadioButton mAddressRadioButton = new RadioButton(this.getActivity());
          mAddressRadioButton.setText(s);
          // Setting the id by hand makes getCheckedRadioButtonId return the list position plus
          // one.
          mAddressRadioButton.setId(addressId);
          mRadioGroup.addView(mAddressRadioButton);
          Log.d("E911DialogFragment", "child number:" + mRadioGroup.getChildCount());
        }

        break;

      case 4:
        this.dialog = new Dialog(this.getActivity());
        this.dialog.setContentView(R.layout.e911_saved_address_dialog);
        this.dialog.setCanceledOnTouchOutside(false);
        savedAddressText = (TextView)this.dialog.findViewById(R.id.e911_address_text);
        this.populateAddress(savedAddressText);
        saveButton = (Button)this.dialog.findViewById(R.id.e911_save);
        cancelButton = (Button)this.dialog.findViewById(R.id.e911_cancel);
        // This layout has no edit button, and because the id is 4, save reports onAddressSaved.
        saveButton.setOnClickListener(this.clickListener);
        cancelButton.setOnClickListener(this.clickListener);
        break;

      case 5:
        this.dialog = new Dialog(this.getActivity());
        this.dialog.setContentView(R.layout.e911_cannot_save_dialog);
        this.dialog.setCanceledOnTouchOutside(false);
        confirmAddressText = (TextView)this.dialog.findViewById(R.id.e911_address_text);
        editButton = (Button)this.dialog.findViewById(R.id.e911_edit);
        cancelButton = (Button)this.dialog.findViewById(R.id.e911_cancel);
        // This layout has no save button, so the user can only edit or cancel.
        editButton.setOnClickListener(this.clickListener);
        cancelButton.setOnClickListener(this.clickListener);
        this.populateAddress(confirmAddressText);
        break;

      default:
        Log.d("E911DialogFragment", "invalid dialog");
    }

    return this.dialog;
  }
}
