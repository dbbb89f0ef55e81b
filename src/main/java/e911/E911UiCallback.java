/*
 * Lists the outcomes that the address screens' buttons report to the host, passing the Address
 * where one is chosen.
 */
package e911;

import login.Address;

public interface E911UiCallback {
  void onAddressSelected(Address address);
  void onAddressConfirmed(Address address);
  void onAddressSaved(Address address);
  void onAddressEdited(Address address);
  void onCancelled();
  void onSkipped();
}
