package com.eltador.att.entitlement;

/**
 * Loads the web page on the UI thread with the URL and post data from an entitlement update.
 */
final class TestbedStatusRunnable
    implements Runnable
{

    final TestbedStateListener outer;
    final String postData;
    final String url;

    TestbedStatusRunnable(TestbedStateListener testbedstatelistener, String url, String postData)
    {
        outer = testbedstatelistener;
        this.url = url;
        this.postData = postData;
    }

    @Override
    public final void run()
    {
        Testbed.loadWebPage(outer.testbed, url, postData);
    }
}
