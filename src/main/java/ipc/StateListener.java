package ipc;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Listener for the entitlement state and websheet posts of the TS.43 entitlement service.
 */
public interface StateListener extends IInterface {

    void onStateChange(int slotId, String state, Bundle extras) throws RemoteException;

    void onWebsheetPost(int slotId, String url, String postData) throws RemoteException;
}
