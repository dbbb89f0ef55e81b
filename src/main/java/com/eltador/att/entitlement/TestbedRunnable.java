/*
 * Runnable that, when run, calls Testbed.finishWorkflow on the Testbed held by the bridge it was
 * built with.
 */
package com.eltador.att.entitlement;

final class TestbedRunnable
    implements Runnable
{
    final WorkflowJsBridge host;

    TestbedRunnable(WorkflowJsBridge testbedhost)
    {
        host = testbedhost;
    }

    @Override
    public final void run()
    {
        Testbed.finishWorkflow(host.testbed);
    }
}
