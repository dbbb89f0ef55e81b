package com.up.common.operator;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evdaro.ms.smf.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Per-slot SIM state and the carrier rules keyed by the SIM's MCC/MNC. The MCC/MNC table is the
 * xml resource carrier_operators: each numeric maps to a pair {module, operator}.
 */
public class CarrierSimInfoQuery {
    private static final String TAG = "CarrierSimInfoQuery";
    private static CarrierSimInfoQuery sInstance;

    /** Operators whose Wi-Fi calling needs an E911 address authorization. */
    private static final List<String> E911_AUTH_OPERATORS = Arrays.asList("VZW", "SPRINT", "BELL", "USCC");
    /** Operators that get the Wi-Fi calling menu. */
    private static final List<String> WFC_MENU_OPERATORS = Arrays.asList("VZW", "ATT", "TMO", "SPRINT", "ROGERS", "TELUS", "BELL", "USCC");

    private boolean[] mSimLoaded;
    private int[] mSubIds;
    private HashMap<String, String[]> mOperatorTable;

    public static synchronized CarrierSimInfoQuery getInstance() {
        if (sInstance == null) {
            sInstance = new CarrierSimInfoQuery();
        }
        return sInstance;
    }

    /**
     * The TelephonyManager of the subscription, or the default one for an invalid subId.
     */
    public static TelephonyManager getTelephonyManager(Context context, int subId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
        if (SubscriptionManager.isValidSubscriptionId(subId)) {
            TelephonyManager subTm = tm.createForSubscriptionId(subId);
            if (subTm != null) {
                return subTm;
            }
        }
        return tm;
    }

    /**
     * Sizes the per-slot arrays once for the SIM count; the state of existing slots is kept.
     */
    public synchronized void initSimParameters(Context context, int simCount) {
        if (mSimLoaded != null && mSimLoaded.length == simCount) {
            return;
        }
        boolean[] loaded = new boolean[simCount];
        int[] subIds = new int[simCount];
        Arrays.fill(subIds, SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        if (mSimLoaded != null) {
            System.arraycopy(mSimLoaded, 0, loaded, 0, Math.min(simCount, mSimLoaded.length));
            System.arraycopy(mSubIds, 0, subIds, 0, Math.min(simCount, mSubIds.length));
        }
        mSimLoaded = loaded;
        mSubIds = subIds;
    }

    public boolean[] getSimLoadedArray() {
        return mSimLoaded;
    }

    public void setSimLoaded(int slot, boolean loaded) {
        mSimLoaded[slot] = loaded;
    }

    /** A slot outside the arrays reads as not loaded. */
    public boolean getSimLoaded(int slot) {
        return mSimLoaded != null && slot >= 0 && slot < mSimLoaded.length && mSimLoaded[slot];
    }

    public void setSubId(int slot, int subId) {
        mSubIds[slot] = subId;
    }

    /**
     * {module, operator} of the SIM's MCC/MNC. Both entries are null for an unknown SIM.
     */
    public String[] getE911AuthOperator(Context context, int subId) {
        String numeric = getTelephonyManager(context, subId).getSimOperator();
        String[] pair = (numeric == null) ? null : getOperatorTable(context).get(numeric);
        Log.d(TAG, "getE911AuthOperator(), subId : " + subId + ", numeric : " + numeric);
        return (pair != null) ? pair.clone() : new String[2];
    }

    public String getCurrentOperator(Context context, int subId) {
        return getE911AuthOperator(context, subId)[1];
    }

    /** Kept in shared preferences so that it outlives a restart. */
    public void setLastLoadedOperator(String operator, Context context) {
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString("last_loaded_operator", operator).apply();
    }

    public String getLastLoadedOperator(Context context) {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString("last_loaded_operator", null);
    }

    public boolean isPerformE911AddressAuth(String operator) {
        return E911_AUTH_OPERATORS.contains(operator);
    }

    public boolean isShowWifiCallingMenu(String operator) {
        return WFC_MENU_OPERATORS.contains(operator);
    }

    /** TS.43 entitlement runs for an active subscription whose SIM is of the TS43 module. */
    public boolean isPerformTs43Entitlement(Context context, int subId) {
        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
        return subscriptionManager.getActiveSubscriptionInfo(subId) != null
                && "TS43".equals(getE911AuthOperator(context, subId)[0]);
    }

    public boolean isBell(Context context, int subId) {
        return "BELL".equals(getCurrentOperator(context, subId));
    }

    private synchronized HashMap<String, String[]> getOperatorTable(Context context) {
        if (mOperatorTable == null) {
            HashMap<String, String[]> table = new HashMap<>();
            XmlResourceParser parser = context.getResources().getXml(R.xml.carrier_operators);
            try {
                String[] pair = null;
                for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlResourceParser.START_TAG) {
                        continue;
                    }
                    if ("operator".equals(parser.getName())) {
                        pair = new String[] {parser.getAttributeValue(null, "module"), parser.getAttributeValue(null, "name")};
                    } else if ("numeric".equals(parser.getName()) && pair != null) {
                        table.put(parser.nextText(), pair);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "operator table not read : " + e);
            } finally {
                parser.close();
            }
            mOperatorTable = table;
        }
        return mOperatorTable;
    }
}
