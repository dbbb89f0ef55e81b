/*
 * Implements the remote service interface that clients bind to; each call logs and then delegates
 * to the service's controller or listener list. Only startEntitlementCheck stores the slot ID; the
 * other methods ignore it or only log it. Listener registration and removal lock the service's
 * listener list. The error code comes from the shared ErrorCodeProvider, whatever slot is asked
 * for.
 */
package com.eltador.att.entitlement;

import aidl.EntitlementServiceStub;
import aidl.StateListener;
import errorcode.ErrorCodeProvider;

final class EntitlementServiceBinder extends EntitlementServiceStub
{

    final EntitlementService service;

    EntitlementServiceBinder(EntitlementService entitlementservice)
    {
        this.service = entitlementservice;
    }

    @Override
    public final void unregisterStateListener(int slotId, StateListener statelistener, int clientId)
    {
        // A null listener is ignored without logging, and clientId is not used.
        if (statelistener != null)
        {
            synchronized (service.listeners)
            {
                EntitlementService.log((new StringBuilder("[EXT]unregisterStateListener ")).append(statelistener.getClass().toString()).toString());
                service.listeners.unregister(statelistener);
            }
        }
    }

    @Override
    public final void deactivateService(int slotId)
    {
        EntitlementService.log((new StringBuilder("slotId")).append(slotId).append(", [EXT]deactivateService").toString());
        EntitlementService.getController(service).deactivateService();
    }

    @Override
    public final void updateLocationAndTc(int slotId)
    {
        EntitlementService.log("[EXT]updateLocationAndTc()");
        // The request is prepared before the controller is told to update, the same order
        // startEntitlementCheck uses.
        EntitlementService.prepareRequest(service);
        EntitlementService.getController(service).updateLocationAndTc();
    }

    @Override
    public final void startEntitlementCheck(int slotId, int retryTimer, int retryTimes)
    {
        // retryTimer is the retry interval in minutes and retryTimes the number of retries.
        EntitlementService.log((new StringBuilder("[EXT]startEntitlementCheck(), slotId:")).append(slotId).append(", retryTimer:").append(retryTimer).append(", retryTimes:").append(retryTimes).append(", mAutonomousCheck:").append(service.autonomousCheck).toString());
        // The slot is recorded and the request prepared before either path, alarm or immediate,
        // can start the check.
        service.setSlotId(slotId);
        EntitlementService.prepareRequest(service);
        // With a positive timer, the check runs from the provisioning alarm, for example retryTimer
        // = 5 gives a 300 s alarm. Otherwise it starts at once and retryTimes is ignored.
        if (retryTimer > 0)
        {
            // retry timer is given in minutes
            service.startProvisioning(slotId, 60 * retryTimer, retryTimes);
            return;
        } else
        {
            EntitlementService.getController(service).startEntitlementCheck();
            return;
        }
    }

    @Override
    public final String getCurrentEntitlementState(int slotId)
    {
        EntitlementService.log("[EXT]getCurrentEntitlementState()");
        // The controller's state is turned into text by the service, the same mapping
        // EntitlementStateNotifier sends to listeners.
        return EntitlementService.stateToString(service, EntitlementService.getController(service).getState());
    }

    @Override
    public final int getErrorCode(int slotId)
    {
        // Comes from the shared provider rather than from the given slot, which is only logged.
        int errorCode = ErrorCodeProvider.getErrorCode();
        EntitlementService.log((new StringBuilder("slotId")).append(slotId).append(", [EXT]getErrorCode = ").append(errorCode).toString());
        return errorCode;
    }

    @Override
    public final void registerStateListener(int slotId, StateListener statelistener, int clientId)
    {
        EntitlementService.log("[EXT]registerStateListener");
        // A null listener is silently skipped; clientId is ignored.
        if (statelistener != null)
        {
            synchronized (service.listeners)
            {
                EntitlementService.log((new StringBuilder("registerStateListener ")).append(statelistener.getClass().toString()).toString());
                service.listeners.register(statelistener);
            }
        }
    }

    @Override
    public final void stopEntitlementCheck(int slotId)
    {
        EntitlementService.log("[EXT]stopEntitlementCheck()");
        EntitlementService.getController(service).stopEntitlementCheck();
    }
}
