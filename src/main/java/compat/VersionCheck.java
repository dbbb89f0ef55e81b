package compat;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class VersionCheck {

    /**
     * PackageInstaller came with API 21.
     */
    public static boolean supportsPackageInstaller() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
