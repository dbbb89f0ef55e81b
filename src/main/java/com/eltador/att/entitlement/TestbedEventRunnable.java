package com.eltador.att.entitlement;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * Applies one entitlement event on the UI thread, with a toast for the known states.
 */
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
        String s = state;
        // "entitled" and "failed" set the screen's flag. "pending" only shows a toast. Other
        // states, such as "info", are only logged.
        switch (s)
        {
        case "entitled":
            Testbed.setEntitled(outer.testbed, true);
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(outer.testbed, "entitlement succeeded", 1).show();
            break;

        case "failed":
            Testbed.setEntitled(outer.testbed, false);
            Toast.makeText(outer.testbed, "entitlement failed", 1).show();
            break;

        case "pending":
            Toast.makeText(outer.testbed, "entitlement pending", 1).show();
            break;

        default:
            break;
        }
    }
}
