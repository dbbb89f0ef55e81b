package com.eltador.ts43.entitlement;

import carrier.entitlement.ResponseCallback;

/**
 * Pairs a request stage with its owning handler; both are fixed at construction.
 */
final class StageCallback implements ResponseCallback {
    public final int stage;
    final EntitlementHandler owner;

    public StageCallback(EntitlementHandler handler, int stage) {
        this.stage = stage;
        owner = handler;
    }
}
