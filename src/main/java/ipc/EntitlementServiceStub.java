/*
 * Declares the slot-keyed operations of the TS.43 entitlement service on a Binder. At construction
 * the Binder registers itself under the descriptor ipc.EntitlementService.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder of the TS.43 entitlement service. Clients in the service's process get the service's own
 * binder back from asInterface.
 */
public abstract class EntitlementServiceStub extends Binder implements IInterface {

    private static final String DESCRIPTOR = "ipc.EntitlementService";

    public EntitlementServiceStub() {
        // attachInterface pairs this binder with the descriptor, so queryLocalInterface on it
        // returns this object.
        attachInterface(this, DESCRIPTOR);
    }

    public static EntitlementServiceStub asInterface(IBinder binder) {
        // For a binder from another process, queryLocalInterface returns null, so this also
        // returns null; callers must check for that.
        return binder == null ? null : (EntitlementServiceStub) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract String getCurrentEntitlementState(int slotId) throws RemoteException;

    public abstract int getErrorCode(int slotId) throws RemoteException;

    public abstract void deactivateService(int slotId) throws RemoteException;

    /**
     * The client id is passed along with the listener; an unregister call gives the same slot,
     * listener and id.
     */
    public abstract void registerStateListener(int slotId, StateListener listener, int clientId) throws RemoteException;

    public abstract void unregisterStateListener(int slotId, StateListener listener, int clientId) throws RemoteException;

    public abstract void startEntitlementCheck(int slotId, int timer, int retry) throws RemoteException;

    public abstract void stopEntitlementCheck(int slotId) throws RemoteException;

    public abstract void updateLocationAndTc(int slotId) throws RemoteException;
}
