package com.eltador.att.entitlement;

import aidl.StateListener;

/**
 * One notification for each registered state listener.
 */
interface EntitlementCallback
{

    void notifyListener(StateListener statelistener);
}
