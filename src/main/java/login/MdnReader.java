package login;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.up.common.operator.CarrierSimInfoQuery;

/**
 * Reads the mobile number (MDN) of a subscription from its SIM.
 */
public final class MdnReader {
    public static String getMdn(Context context, int subId) {
        TelephonyManager telephonyManager = CarrierSimInfoQuery.getTelephonyManager(context, subId);
        return telephonyManager != null ? telephonyManager.getLine1Number() : null;
    }
}
