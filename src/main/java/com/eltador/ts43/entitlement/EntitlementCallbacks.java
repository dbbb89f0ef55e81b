/*
 * Relays entitlement state changes and web sheet posts for a slot to the service's settings and
 * web sheet listeners, either of which may be null. Both methods are synchronized on this object,
 * so a state change and a web sheet post never interleave. Before notifying, onStateChange sets or
 * cancels the slot's recheck alarm and steps the slot's retry handler in the service. Once retries
 * run out, it reports "failed" in place of the state.
 */
package com.eltador.ts43.entitlement;

import android.os.Bundle;
import android.os.RemoteException;

import carrier.entitlement.EntitlementCallback;

final class EntitlementCallbacks implements EntitlementCallback {
    final EntitlementService service;

    EntitlementCallbacks(EntitlementService entitlementService) {
        this.service = entitlementService;
    }

    public final synchronized void onStateChange(int slotId, int state, int expCode, boolean silent) {
        int failed;
        EntitlementService.log(slotId, "onStateChange(), state:" + EntitlementHandler.stateName(state) + ", silence:" + silent);
        failed = 0;
        // State 5 is handled as final and sets the slot's recheck alarm. Every other state
        // cancels it.
        if (state == 5) {
            service.checkAlarms[slotId].setAlarm();
            EntitlementService.handleFinalState(service, slotId);
        } else {
            service.checkAlarms[slotId].cancelAlarm();
            // Only state 0 with a live retry handler touches retries. Any other state, or a slot
            // with no handler, is reported to listeners as given.
            if (state != 0 || service.retryHandlers[slotId] == null) {
                failed = 0;
            } else if (service.retryHandlers[slotId].hasRetriesLeft()) {
                // With retries remaining, the next attempt is scheduled and failed stays 0, so
                // listeners still see state 0 itself.
                service.retryHandlers[slotId].setAlarm();
            } else {
                // No retries left: report the failure to the listeners
                service.retryHandlers[slotId] = null;
                EntitlementService.log(slotId, "Retry done. Notify entitlement failed");
                failed = 1;
            }
        }
        // A silent change, or one with no listener at all, is only logged. The alarm and retry
        // steps above have already run either way.
        if (silent || service.settingsListener == null && service.webSheetListener == null) {
            EntitlementService.log(slotId, "onStateChange(), mSettingsListener : " + String.valueOf(service.settingsListener) + ", mWebSheetListener:" + String.valueOf(service.webSheetListener));
        } else {
            // A RemoteException from the settings listener is swallowed and also skips the web
            // sheet listener call that follows it.
            try {
                Bundle bundle = new Bundle();
                // Both listeners receive the same bundle, which carries the HTTP exception code
                // under http_request_exp_code.
                bundle.putInt("http_request_exp_code", expCode);
                if (failed != 0) {
                    if (service.settingsListener != null) {
                        service.settingsListener.onStateChange(slotId, "failed", bundle);
                    }
                    if (service.webSheetListener != null) {
                        service.webSheetListener.onStateChange(slotId, "failed", bundle);
                    }
                } else {
                    if (service.settingsListener != null) {
                        service.settingsListener.onStateChange(slotId, EntitlementService.stateToString(service, state), bundle);
                    }
                    if (service.webSheetListener != null) {
                        service.webSheetListener.onStateChange(slotId, EntitlementService.stateToString(service, state), bundle);
                    }
                }
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Forwards the post unchanged to each non-null listener, settings listener first. A
     * RemoteException from the first also skips the second.
     */
    public final synchronized void onWebsheetPost(int slotId, String url, String postData) {
        EntitlementService.log(slotId, "onWebsheetPost(), url: " + url);
        EntitlementService.log(slotId, "onWebsheetPost(), mSettingsListener: " + String.valueOf(service.settingsListener));
        EntitlementService.log(slotId, "onWebsheetPost(), mWebSheetListener: " + String.valueOf(service.webSheetListener));
        try {
            if (service.settingsListener != null) {
                service.settingsListener.onWebsheetPost(slotId, url, postData);
            }
            if (service.webSheetListener != null) {
                service.webSheetListener.onWebsheetPost(slotId, url, postData);
            }
        } catch (RemoteException e) {
        }
    }
}
