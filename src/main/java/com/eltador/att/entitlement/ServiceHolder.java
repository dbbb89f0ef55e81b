/*
 * Carries a service reference so EntitlementStateNotifier can turn a state into text through it.
 */
package com.eltador.att.entitlement;

final class ServiceHolder
{

    final EntitlementService service;

    ServiceHolder(EntitlementService entitlementservice)
    {
        this.service = entitlementservice;
    }
}
