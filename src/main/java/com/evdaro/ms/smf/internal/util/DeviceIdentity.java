/*
 * Builds one shared holder lazily from the application context, with the platform TelephonyManager
 * and a SimCardReader made once. Every identifier getter passes a TelephonyManager method
 * reference to read, which does the call and turns the result into a string.
 */
package com.evdaro.ms.smf.internal.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Process-wide view of the device and SIM identifiers. Each getter reads TelephonyManager again and
 * gives "" when the value is unknown or may not be read.
 */
public final class DeviceIdentity {
    /**
     * Only getInstance sets this, and it is synchronized, so concurrent first calls still create a
     * single holder.
     */
    private static DeviceIdentity instance;
    private final TelephonyManager telephony;
    private final SimCardReader apduAccessor;

    private DeviceIdentity(Context context) {
        this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.apduAccessor = new SimCardReader(context);
    }

    public static synchronized DeviceIdentity getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the holder does not hold an activity; the context
            // of later calls is ignored.
            instance = new DeviceIdentity(context.getApplicationContext());
        }
        return instance;
    }

    private interface Read {
        Object get(TelephonyManager tm);
    }

    /**
     * A null manager, a null value or any thrown exception, such as a SecurityException when a
     * permission is missing, all yield "".
     */
    private String read(Read read) {
        try {
            Object value = telephony == null ? null : read.get(telephony);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public String getImei() {
        return read(TelephonyManager::getImei);
    }

    public String getMeid() {
        return read(TelephonyManager::getMeid);
    }

    public String getImsi() {
        return read(TelephonyManager::getSubscriberId);
    }

    public String getPhoneNumber() {
        return read(TelephonyManager::getLine1Number);
    }

    public String getGid1() {
        return read(TelephonyManager::getGroupIdLevel1);
    }

    public String getCarrierId() {
        return read(TelephonyManager::getSimCarrierIdName);
    }

    /**
     * Returns the same reader on every call, the one made in the constructor.
     */
    public SimCardReader getApduAccessor() {
        return apduAccessor;
    }
}
