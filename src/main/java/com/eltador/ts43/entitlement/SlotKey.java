package com.eltador.ts43.entitlement;

import carrier.entitlement.ResponseCallback;

/**
 * Pairs a slot index with its owning handler; both are fixed at construction.
 */
final class SlotKey implements ResponseCallback {
    public final int slotIndex;
    final EntitlementHandler owner;

    public SlotKey(EntitlementHandler handler, int index) {
        slotIndex = index;
        owner = handler;
    }
}
