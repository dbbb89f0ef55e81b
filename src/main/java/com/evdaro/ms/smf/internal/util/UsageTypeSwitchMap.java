/*
 * Builds a table indexed by UsageTypeOfRequest ordinal, giving ALL_PACKAGES 1, SINGLE_PACKAGE 2
 * and LIST_PACKAGES 3; any constant not set here keeps the default 0.
 */
package com.evdaro.ms.smf.internal.util;

import com.evdaro.ms.smf.usage.UsageManager;

/**
 * Maps UsageTypeOfRequest constants to their switch case numbers
 */
public final class UsageTypeSwitchMap {
    public static final int[] CASE_NUMBERS = new int[UsageManager.UsageTypeOfRequest.values().length];

    static {
        CASE_NUMBERS[UsageManager.UsageTypeOfRequest.ALL_PACKAGES.ordinal()] = 1;
        CASE_NUMBERS[UsageManager.UsageTypeOfRequest.SINGLE_PACKAGE.ordinal()] = 2;
        CASE_NUMBERS[UsageManager.UsageTypeOfRequest.LIST_PACKAGES.ordinal()] = 3;
    }
}
