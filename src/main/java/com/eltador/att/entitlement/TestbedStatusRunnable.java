package com.eltador.att.entitlement;

/**
 * Loads the web page on the UI thread with the two values from an entitlement update.
 */
final class TestbedStatusRunnable
    implements Runnable
{

    final TestbedStateListener outer;
    final String secondValue;
    final String firstValue;

    TestbedStatusRunnable(TestbedStateListener testbedstatelistener, String s, String s1)
    {
        outer = testbedstatelistener;
        firstValue = s;
        secondValue = s1;
    }

    @Override
    public final void run()
    {
        Testbed.loadWebPage(outer.testbed, firstValue, secondValue);
    }
}
