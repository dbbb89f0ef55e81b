/*
 * Runs one state event on the UI thread. "entitled" and "failed" update the testbed's entitled
 * flag and show a toast; "pending" only shows a toast. Every other state, including "info" events
 * from InfoNotifier, is only logged.
 */
package com.eltador.att.entitlement;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

final class TestbedEventRunnable
    implements Runnable
{

    final Bundle extras;
    final TestbedStateListener outer;
    final int slotId;
    final String state;

    TestbedEventRunnable(TestbedStateListener testbedstatelistener, int i, String s, Bundle bundle)
    {
        outer = testbedstatelistener;
        slotId = i;
        state = s;
        extras = bundle;
    }

    @Override
    public final void run()
    {
        Log.d("entitlement-Testbed", (new StringBuilder("onEntitlementEvent, slotId: ")).append(slotId).append(", ").append(state).append(", ").append(extras).toString());
        // "failed" matches the literal that EntitlementStateNotifier sends; the other labels come
        // from the service's state text.
        switch (state)
        {
        case "entitled":
            Testbed.setEntitled(outer.testbed, true);
            Toast.makeText(outer.testbed, "entitlement succeeded", Toast.LENGTH_LONG).show();
            break;

        case "failed":
            Testbed.setEntitled(outer.testbed, false);
            Toast.makeText(outer.testbed, "entitlement failed", Toast.LENGTH_LONG).show();
            break;

        case "pending":
            Toast.makeText(outer.testbed, "entitlement pending", Toast.LENGTH_LONG).show();
            break;

        default:
            break;
        }
    }
}
