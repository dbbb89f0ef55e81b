/*
 * Runnable that passes the stored intent to TelrelorSaveService.notifyMatchingCallback; the
 * service reference is held, but run reads only the intent.
 */
package com.eltador.sprint.telrelor;

import android.content.Intent;

final class ServiceIntentRunnable
    implements Runnable {

    final TelrelorSaveService service;
    final Intent intent;

    ServiceIntentRunnable(TelrelorSaveService saveService, Intent callbackIntent) {
        service = saveService;
        intent = callbackIntent;
    }

    @Override
    public final void run() {
        TelrelorSaveService.notifyMatchingCallback(intent);
    }
}
