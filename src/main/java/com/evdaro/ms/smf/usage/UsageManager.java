/*
 * Names three kinds of usage request: all packages, one package, or a list.
 */
package com.evdaro.ms.smf.usage;

public final class UsageManager {

    public enum UsageTypeOfRequest {
        ALL_PACKAGES,
        SINGLE_PACKAGE,
        LIST_PACKAGES
    }
}
