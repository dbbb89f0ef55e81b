package com.evdaro.ms.smf.internal.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the preferred APN from the telephony provider.
 */
public final class ApnUtils {

    /**
     * Returns the name of the preferred APN, or null when none is set or it cannot be read.
     */
    public static String getCurrentApn(Context context) {
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://telephony/carriers/preferapn"), new String[] {"apn"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.log("SMF_ApnUtils", e);
        }
        return null;
    }
}
