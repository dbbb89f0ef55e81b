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
    public final String getCurrentEntitlementState(int subId) {
        EntitlementService.log(subId, "[EXT]getCurrentEntitlementState()");
        return EntitlementService.stateToString(this.service, EntitlementService.getSlotHandler(this.service, subId).getState());
    }

    @Override
    public final int getErrorCode(int subId) {
        int errorCode = IntCache.get(subId);
        EntitlementService.log(subId, "[EXT]getErrorCode = " + errorCode);
        return errorCode;
    }

    @Override
    public final void deactivateService(int subId) {
        EntitlementService.log(subId, "[EXT]deactivateService");
    }

    @Override
    public final void registerStateListener(int subId, StateListener listener, int clientId) {
        EntitlementService.log(subId, "[EXT]registerStateListener");
        if (listener != null) {
            synchronized (listener) {
                EntitlementService.log(subId, "registerStateListener " + listener.getClass().toString());
                EntitlementService.log(subId, "registerStateListener  clientId =" + clientId);
                if (clientId == 1) {
                    this.service.settingsListener = listener;
                } else if (clientId == 2) {
                    this.service.webSheetListener = listener;
                }
            }
        }
    }

    @Override
    public final void unregisterStateListener(int subId, StateListener listener, int clientId) {
        if (listener != null) {
            synchronized (listener) {
                EntitlementService.log(subId, "[EXT]unregisterStateListener " + listener.getClass().toString());
                EntitlementService.log(subId, "unregisterStateListener  clientId =" + clientId);
                if (clientId == 1) {
                    this.service.settingsListener = null;
                } else if (clientId == 2) {
                    this.service.webSheetListener = null;
                }
            }
        }
    }

    @Override
    public final void startEntitlementCheck(int subId, int timer, int retry) {
        if (!isValidSlot(subId)) {
            EntitlementService.log(subId, "[EXT]startEntitlementCheck() invalid subId");
            return;
        }
        EntitlementService.log(subId, "[EXT]startEntitlementCheck()retryTimer:" + timer + ", retryTimes:" + retry + ", mAutonomousCheck:" + this.service.autonomousCheck[subId]);
        EntitlementService.cancelProvisioning(this.service, subId);
        this.service.autonomousCheck[subId] = 0;
        if (timer > 0) {
            // timer is given in minutes
            EntitlementService.startRetryTimer(this.service, subId, timer * 60, retry);
        } else {
            EntitlementService.getSlotHandler(this.service, subId).startEntitlementCheck(false);
        }
    }

    @Override
    public final void stopEntitlementCheck(int subId) {
        EntitlementService.log(subId, "[EXT]stopEntitlementCheck()");
        EntitlementService.getSlotHandler(this.service, subId).stopEntitlementCheck();
    }

    @Override
    public final void updateLocationAndTc(int subId) {
        EntitlementService.log(subId, "[EXT]updateLocationAndTc()");
        if (!isValidSlot(subId)) {
            EntitlementService.log(subId, "[EXT]updateLocationAndTc() invalid subId");
            return;
        }
        this.service.autonomousCheck[subId] = 0;
        EntitlementService.getSlotHandler(this.service, subId).updateLocationAndTc();
    }

    private boolean isValidSlot(int subId) {
        return subId >= 0 && subId < this.service.autonomousCheck.length;
    }
}
