package com.eltador.att.entitlement;

/**
 * Ends the host's testbed workflow on whichever thread runs it.
 */
final class TestbedRunnable
    implements Runnable
{
    final TestbedHost host;

    TestbedRunnable(TestbedHost testbedhost)
    {
        host = testbedhost;
    }

    @Override
    public final void run()
    {
        Testbed.finishWorkflow(host.testbed);
    }
}
