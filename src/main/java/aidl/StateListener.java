package aidl;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Listener for entitlement state events and updates of the entitlement service.
 */
public interface StateListener extends IInterface {

    void onEntitlementEvent(int slotId, String state, Bundle extras) throws RemoteException;

    void onEntitlementUpdate(int slotId, String url, String postData) throws RemoteException;
}
