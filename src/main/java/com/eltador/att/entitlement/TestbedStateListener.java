/*
 * Receives service callbacks and posts each one to the testbed's UI thread. Updates go to
 * TestbedStatusRunnable to load the page, and events go to TestbedEventRunnable. Work reaches the
 * views and toasts only through these runnables.
 */
package com.eltador.att.entitlement;

import android.os.Bundle;

import aidl.StateListenerStub;

final class TestbedStateListener extends StateListenerStub
{

    final Testbed testbed;

    TestbedStateListener(Testbed testbed1)
    {
        this.testbed = testbed1;
    }

    @Override
    public final void onEntitlementUpdate(int slotId, String url, String postData)
    {
        testbed.runOnUiThread(new TestbedStatusRunnable(this, url, postData));
    }

    @Override
    public final void onEntitlementEvent(int slotId, String state, Bundle extras)
    {
        testbed.runOnUiThread(new TestbedEventRunnable(this, slotId, state, extras));
    }
}
