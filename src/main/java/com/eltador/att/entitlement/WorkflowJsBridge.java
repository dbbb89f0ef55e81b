/*
 * Receives workflow-end events from page JavaScript and hands the work to the Testbed activity's
 * UI thread. This is needed because JavaScript interface methods are called on a WebView
 * background thread rather than the main thread.
 */
package com.eltador.att.entitlement;

import android.util.Log;
import android.webkit.JavascriptInterface;

final class WorkflowJsBridge
{
    final Testbed testbed;

    public WorkflowJsBridge(Testbed testbed)
    {
        this.testbed = testbed;
    }

    @JavascriptInterface
    public void workflowAbandoned()
    {
        Log.d("entitlement-Testbed", "workflowAbandoned!!");
        testbed.runOnUiThread(new TestbedRunnable(this));
    }

    @JavascriptInterface
    public void workflowCompleted()
    {
        Log.d("entitlement-Testbed", "workflowCompleted!!");
        // Both posts come from the same non-UI thread, so they queue in order: the page script is
        // requested before finishWorkflow runs.
        testbed.runOnUiThread(() -> testbed.webView.loadUrl("javascript:window.WebSheetHandling.phoneServicesAccountStatusChanged(WiFiCallingWebViewController.phoneServicesAccountStatusChanged())"));
        testbed.runOnUiThread(new TestbedRunnable(this));
    }
}
