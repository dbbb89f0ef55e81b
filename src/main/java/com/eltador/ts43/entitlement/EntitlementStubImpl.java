/*
 * Implements the entitlement IPC stub by turning each external call into work on
 * EntitlementService and its per-slot handlers. startEntitlementCheck and updateLocationAndTc
 * reject slot ids outside the autonomousCheck array and reset that slot's autonomous-check value
 * to 0 before handing off to the slot handler. Listener registration keeps at most one listener
 * per client id (1 for settings, 2 for web sheet), and that listener is shared across all slots.
 */
package com.eltador.ts43.entitlement;

import carrier.entitlement.IntCache;
import ipc.EntitlementServiceStub;
import ipc.StateListener;

final class EntitlementStubImpl extends EntitlementServiceStub {
    final EntitlementService service;

    EntitlementStubImpl(EntitlementService service) {
        this.service = service;
    }

    @Override
    public final String getCurrentEntitlementState(int slotId) {
        EntitlementService.log(slotId, "[EXT]getCurrentEntitlementState()");
        // The slot handler's state is converted to text by the service, so callers get the
        // service's string form of the state.
        return EntitlementService.stateToString(this.service, EntitlementService.getSlotHandler(this.service, slotId).getState());
    }

    @Override
    public final int getErrorCode(int slotId) {
        // Reads the slot's error code from IntCache. Nothing in this class writes it, so the value
        // is whatever the rest of the service stored.
        int errorCode = IntCache.get(slotId);
        EntitlementService.log(slotId, "[EXT]getErrorCode = " + errorCode);
        return errorCode;
    }

    @Override
    public final void deactivateService(int slotId) {
        // Only logs the request and changes no service state.
        EntitlementService.log(slotId, "[EXT]deactivateService");
    }

    @Override
    public final void registerStateListener(int slotId, StateListener listener, int clientId) {
        EntitlementService.log(slotId, "[EXT]registerStateListener");
        // A null listener is ignored. slotId is used only for logging, because one listener per
        // client id is kept for all slots.
        if (listener != null) {
            synchronized (listener) {
                EntitlementService.log(slotId, "registerStateListener " + listener.getClass().toString());
                EntitlementService.log(slotId, "registerStateListener  clientId =" + clientId);
                // Client id 1 fills the settings field and id 2 the web-sheet field. Any other id
                // is logged but not stored. A new registration overwrites the earlier listener for
                // that id.
                if (clientId == 1) {
                    this.service.settingsListener = listener;
                } else if (clientId == 2) {
                    this.service.webSheetListener = listener;
                }
            }
        }
    }

    @Override
    public final void unregisterStateListener(int slotId, StateListener listener, int clientId) {
        if (listener != null) {
            synchronized (listener) {
                EntitlementService.log(slotId, "[EXT]unregisterStateListener " + listener.getClass().toString());
                EntitlementService.log(slotId, "unregisterStateListener  clientId =" + clientId);
                // Clears the field for the given client id without checking that the stored
                // listener is the one passed in.
                if (clientId == 1) {
                    this.service.settingsListener = null;
                } else if (clientId == 2) {
                    this.service.webSheetListener = null;
                }
            }
        }
    }

    @Override
    public final void startEntitlementCheck(int slotId, int timer, int retry) {
        // Rejecting bad ids here keeps the autonomousCheck[slotId] read and write below inside the
        // array.
        if (!isValidSlot(slotId)) {
            EntitlementService.log(slotId, "[EXT]startEntitlementCheck() invalid subId");
            return;
        }
        EntitlementService.log(slotId, "[EXT]startEntitlementCheck()retryTimer:" + timer + ", retryTimes:" + retry + ", mAutonomousCheck:" + this.service.autonomousCheck[slotId]);
        // Any pending provisioning retry for this slot is cancelled first, so it cannot fire
        // alongside the newly requested check.
        EntitlementService.cancelProvisioning(this.service, slotId);
        this.service.autonomousCheck[slotId] = 0;
        // A positive timer is converted from minutes to seconds, so timer 5 becomes 300 seconds,
        // and the retry count is passed through. Zero or a negative value runs one check at once
        // with the silence flag off.
        if (timer > 0) {
            // timer is given in minutes
            EntitlementService.startRetryTimer(this.service, slotId, timer * 60, retry);
        } else {
            EntitlementService.getSlotHandler(this.service, slotId).startEntitlementCheck(false);
        }
    }

    @Override
    public final void stopEntitlementCheck(int slotId) {
        EntitlementService.log(slotId, "[EXT]stopEntitlementCheck()");
        EntitlementService.getSlotHandler(this.service, slotId).stopEntitlementCheck();
    }

    @Override
    public final void updateLocationAndTc(int slotId) {
        EntitlementService.log(slotId, "[EXT]updateLocationAndTc()");
        if (!isValidSlot(slotId)) {
            EntitlementService.log(slotId, "[EXT]updateLocationAndTc() invalid subId");
            return;
        }
        // Resets the autonomous-check value as startEntitlementCheck does, and only after the slot
        // is known to be valid.
        this.service.autonomousCheck[slotId] = 0;
        EntitlementService.getSlotHandler(this.service, slotId).updateLocationAndTc();
    }

    private boolean isValidSlot(int slotId) {
        // Bounds come from the autonomousCheck array length, that is, the number of per-slot
        // entries the service allocated.
        return slotId >= 0 && slotId < this.service.autonomousCheck.length;
    }
}
