/*
 * Handles testbed button clicks. Action 0 either starts an immediate entitlement check or clears
 * the entitled flag. Any other action asks the service to update location and terms for slot 0.
 * RemoteExceptions are logged.
 */
package com.eltador.att.entitlement;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;

final class TestbedClickListener
    implements View.OnClickListener
{

    public final int action;
    final Testbed testbed;

    public TestbedClickListener(Testbed testbed, int action)
    {
        this.action = action;
        this.testbed = testbed;
    }

    @Override
    public final void onClick(View view)
    {
        switch (action)
        {
        default:
            try
            {
                testbed.service.updateLocationAndTc(0);
                return;
            }
            catch (RemoteException e)
            {
                Log.e("entitlement-Testbed", "Exception happened! ", e);
            }
            return;

        case 0:
            // When not entitled, the flag is set to false, which leaves it unchanged. A check then
            // starts at once, because retryTimer 0 bypasses the provisioning alarm.
            if (!testbed.entitled)
            {
                try
                {
                    Testbed.setEntitled(testbed, false);
                    testbed.service.startEntitlementCheck(0, 0, 0);
                    return;
                }
                catch (RemoteException e)
                {
                    Log.e("entitlement-Testbed", "Exception happened! ", e);
                    return;
                }
            }
            // Reached only when entitled, so this sets the flag to false locally without
            // contacting the service.
            Testbed.setEntitled(testbed, !testbed.entitled);
            return;
        }
    }
}
