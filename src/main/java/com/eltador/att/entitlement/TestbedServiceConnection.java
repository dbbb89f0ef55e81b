/*
 * Connects the testbed to the entitlement service. On connect it wraps the binder and registers
 * the testbed's listener for slot 0 with client ID 1. On disconnect it unregisters and clears the
 * reference. TestbedClickListener calls the service through that same testbed.service field.
 */
package com.eltador.att.entitlement;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import aidl.EntitlementServiceStub;

final class TestbedServiceConnection
    implements ServiceConnection
{

    final Testbed testbed;

    TestbedServiceConnection(Testbed testbed1)
    {
        this.testbed = testbed1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        Log.d("entitlement-Testbed", "SES service Connected");
        // Assigned before registering, so the reference stays set even if registration throws.
        testbed.service = EntitlementServiceStub.asInterface(ibinder);
        try
        {
            testbed.service.registerStateListener(0, testbed.stateListener, 1);
            return;
        }
        catch (RemoteException e)
        {
            Log.e("entitlement-Testbed", "Exception happened! ", e);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        Log.d("entitlement-Testbed", "SES service DisConnected");
        try
        {
            // Unregisters through the proxy of a service that has just disconnected; a
            // RemoteException is logged, and the reference is still cleared afterwards.
            testbed.service.unregisterStateListener(0, testbed.stateListener, 1);
        }
        catch (RemoteException e)
        {
            Log.e("entitlement-Testbed", "Exception happened! ", e);
        }
        testbed.service = null;
    }
}
