// Stand-in for SettingsLib's user badge cache (not served): holds the PackageManager the badges come from.
package com.android.settingslib.wifi;

import android.content.pm.PackageManager;

public class UserBadgeCache {
    private final PackageManager mPackageManager;

    public UserBadgeCache(PackageManager packageManager) {
        mPackageManager = packageManager;
    }
}
