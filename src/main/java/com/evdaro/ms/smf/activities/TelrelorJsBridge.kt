/*
 * Gives the page in TelrelorWebFragment two JavaScript callbacks; each does nothing while the
 * fragment's enablement is null.
 */
package com.evdaro.ms.smf.activities

import android.webkit.JavascriptInterface

internal class TelrelorJsBridge(private val fragment: TelrelorWebFragment) {
    @JavascriptInterface
    fun cancelButtonPressed() {
        fragment.enablement?.finishWithResult(101, true)
    }

    @JavascriptInterface
    fun phoneServicesAccountStatusChanged() {
        fragment.enablement?.let { TelrelorEnablementTask(it, 1) }?.execute()
    }
}
