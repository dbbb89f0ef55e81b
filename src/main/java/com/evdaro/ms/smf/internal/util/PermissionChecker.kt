/*
 * Decides whether packages and calling UIDs belong to expected apps by hashing signing
 * certificates with SHA-1 and comparing them with fixed hex digests, with the platform package
 * "android" or with another package's signers, and by checking install source and runtime
 * permissions. findTrustedPackage returns the first enabled candidate from
 * ServicePackages.servicePackages whose signers all match; isSmfUid and isTrustedCaller build on
 * its result. Matches that are system packages are stored in two object-level fields for the life
 * of the process, and nothing clears them. Most PackageManager failures are caught and turned into
 * false, null or an empty string.
 */
package com.evdaro.ms.smf.internal.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.telephony.TelephonyManager
import app.deviceservice.ServicePackages
import android.text.TextUtils
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Permission and access control checking utilities.
 */
object PermissionChecker {

    private val TAG: String = "SMF_${PermissionChecker::class.java.simpleName}"
    /**
     * Set only when findTrustedPackage's match carries FLAG_SYSTEM; once set, it is returned
     * without checking the package again.
     */
    private var cachedSmfPackage: String? = null
    /**
     * Filled by isCdmUid under the same system-package rule as cachedSmfPackage.
     */
    private var cachedCdmPackage: String? = null

    /**
     * Finds the trusted SMF package on the device.
     */
    @JvmStatic
    fun findTrustedPackage(context: Context): String? {
        cachedSmfPackage?.let { return it }

        val pm = context.packageManager
        // One digest instance serves every signer; digest() resets it after each call, so hashes
        // of successive certificates don't mix.
        val sha1: MessageDigest? = try {
            MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            Logger.log(TAG, e)
            null
        }

        if (sha1 == null) return null

        // Candidates are tried in list order and the first match wins, so reordering the list can
        // change the result.
        for (pkg in ServicePackages.servicePackages) {
            try {
                @Suppress("DEPRECATION")
                val pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                // Disabled packages, or ones without applicationInfo, are skipped without looking
                // at signers.
                if (pi?.applicationInfo?.enabled == true) {
                    // A null signingInfo throws here, which the catch below absorbs, moving on to
                    // the next candidate.
                    pi.signingInfo!!.apkContentsSigners?.apply {
                        // Every signer must hash to one of the four accepted digests; a single
                        // unknown signer rejects the package.
                        val allValid = all { sig ->
                            val hash = EncryptionUtils.toHex(sha1.digest(sig.toByteArray()))
                            hash == "f86014539f4897a81f264f411cea45eeedd98594" ||
                            hash == "3cb73c29104206dc8429559272aedd18dee65dca" ||
                            hash == "9af4b2d17f62a23508200a1e70a0b67d737be6df" ||
                            hash == "9ae458ba20699dc13c64cf31b51d5808bd36f55b"
                        }
                        // A matching non-system package is still returned but not cached, so the
                        // next call scans the list again.
                        if (allValid) {
                            // Only system packages are cached
                            if ((pi.applicationInfo?.flags ?: 0) and
                                ApplicationInfo.FLAG_SYSTEM != 0) {
                                cachedSmfPackage = pkg
                            }
                            return pkg
                        }
                    }
                }
            } catch (_: Exception) {
                // Continue
            }
        }

        // Reached when no candidate matches.
        return null
    }

    /**
     * Gets comma-separated SHA-1 signature hashes of a package.
     */
    fun getSignatureHashes(pm: PackageManager, packageName: String?): String {
        // A null package name skips the lookup and yields "" at the end.
        packageName?.let {
            val result = StringBuilder()
            try {
                @Suppress("DEPRECATION")
                val pkg = pm.getPackageInfo(it,
                    PackageManager.GET_SIGNING_CERTIFICATES)
                val signatures = pkg.signingInfo!!.apkContentsSigners
                val sha1 = MessageDigest.getInstance("SHA-1")

                // Digests are joined in signer order, e.g. two signers with digests a and b give
                // "a,b".
                for (i in signatures.indices) {
                    if (i > 0) result.append(",")
                    val raw = signatures[i].toByteArray()
                    result.append(EncryptionUtils.toHex(sha1.digest(raw)))
                }
            } catch (_: Exception) {
                // No signatures
            }
            // If the lookup fails, for example for an unknown package, whatever was appended
            // before the failure is returned, which is "" when it fails before the loop.
            return result.toString()
        }
        return ""
    }

    /**
     * Checks if this app holds a permission, optionally accepting carrier privileges instead.
     */
    fun hasPermission(
        context: Context,
        permission: String,
        checkCarrierPrivileges: Boolean
    ): Boolean {
        // A directly granted permission returns true without consulting telephony.
        if (context.checkSelfPermission(permission) ==
            PackageManager.PERMISSION_GRANTED) {
            return true
        }

        if (checkCarrierPrivileges) {
            // Only when the caller opts in are the app's carrier privileges, as TelephonyManager
            // reports them, accepted instead of the permission.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager?
            tm?.let {
                if (it.hasCarrierPrivileges()) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Checks for known signature hashes.
     */
    private fun hasKnownSignature(signatures: Array<Signature>?): Boolean {
        signatures ?: return false
        val sha1: MessageDigest = try {
            MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            Logger.log(TAG, e)
            return false
        }

        // One signer matching any of the three fixed digests is enough here, unlike
        // findTrustedPackage, which needs all signers to match its four.
        signatures.forEach { sig ->
            val hash = EncryptionUtils.toHex(sha1.digest(sig.toByteArray()))
            if (hash == "f86014539f4897a81f264f411cea45eeedd98594" ||
                hash == "3cb73c29104206dc8429559272aedd18dee65dca" ||
                hash == "9ae458ba20699dc13c64cf31b51d5808bd36f55b") {
                return true
            }
        }
        return false
    }

    /**
     * Checks if signatures match.
     */
    private fun signaturesMatch(
        sig1: Array<Signature>?,
        sig2: Array<Signature>?
    ): Boolean {
        if (sig1 == null || sig2 == null) return false

        // Every signature in sig1 must equal some signature in sig2 by its char-string form, while
        // sig2 may hold extras: sig1 [A] against sig2 [A, B] is true, and sig1 [A, B] against sig2
        // [A] is false.
        return sig1.all { s1 ->
            sig2.any { s2 ->
                s2.toCharsString()?.let { str2 ->
                    TextUtils.equals(str2, s1.toCharsString())
                } ?: false
            }
        }
    }

    /**
     * Checks if UID belongs to the trusted SMF package.
     */
    fun isSmfUid(context: Context, uid: Int): Boolean {
        if (uid < 0) return false

        val trustedPackage = findTrustedPackage(context) ?: return false
        val pm = context.packageManager
        // Several packages can share one UID, and a match on any of them is enough.
        val packages = pm.getPackagesForUid(uid) ?: return false

        return packages.any { it == trustedPackage }
    }

    /**
     * Checks if UID belongs to CDM app.
     */
    fun isCdmUid(context: Context, uid: Int): Boolean {
        if (uid < 0) return false

        // Only a positive result for a system package is cached, so any other repeats the lookup
        // on every call.
        val cdmPackage = cachedCdmPackage ?: run {
            // The lookup runs only on a cache miss and repeats findTrustedPackage's checks for the
            // one fixed package name.
            val pm = context.packageManager
            val sha1 = try {
                MessageDigest.getInstance("SHA-1")
            } catch (e: NoSuchAlgorithmException) {
                Logger.log(TAG, e)
                null
            } ?: return false

            try {
                @Suppress("DEPRECATION")
                val pi = pm.getPackageInfo("com.evdaro.ms.cdm",
                    PackageManager.GET_SIGNING_CERTIFICATES)
                if (pi?.applicationInfo?.enabled == true) {
                    pi.signingInfo!!.apkContentsSigners?.let { sigs ->
                        val isValid = sigs.all { sig ->
                            val hash = EncryptionUtils.toHex(sha1.digest(sig.toByteArray()))
                            // This package accepts only a single digest.
                            hash == "f86014539f4897a81f264f411cea45eeedd98594"
                        }
                        if (isValid) {
                            if ((pi.applicationInfo?.flags ?: 0) and
                                ApplicationInfo.FLAG_SYSTEM != 0) {
                                cachedCdmPackage = "com.evdaro.ms.cdm"
                            }
                            // Leaves the run block with the name as its value, not isCdmUid
                            // itself.
                            return@run "com.evdaro.ms.cdm"
                        }
                    }
                }
                // A disabled package or a signer mismatch ends as null, which makes the elvis
                // below return false.
                null
            } catch (_: Exception) {
                null
            }
        } ?: return false

        val pm = context.packageManager
        val packages = pm.getPackagesForUid(uid) ?: return false
        return packages.any { it == cdmPackage }
    }

    /**
     * Checks if package was installed by updater.
     */
    fun isInstalledByUpdater(context: Context, packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false

        return try {
            val pm = context.packageManager
            // An unknown package makes this call throw, which the catch turns into false.
            val installer = pm.getInstallerPackageName(packageName)
            if (installer.isNullOrEmpty()) {
                false
            } else {
                // Only an exact match of the installer name counts.
                TextUtils.equals(installer, "com.evdaro.ce.updater")
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Checks if UID belongs to system package.
     */
    fun isSystemUid(context: Context, uid: Int): Boolean {
        if (uid < 0) return false

        val pm = context.packageManager
        return try {
            @Suppress("DEPRECATION")
            val systemPkg = pm.getPackageInfo("android",
                PackageManager.GET_SIGNING_CERTIFICATES)

            val packages = pm.getPackagesForUid(uid) ?: return false

            // True when some package's signers are all among the platform signers. A lookup
            // failure on any package aborts the whole check with false, even if a later package
            // would have matched.
            packages.any { pkgName ->
                @Suppress("DEPRECATION")
                val pkg = pm.getPackageInfo(pkgName,
                    PackageManager.GET_SIGNING_CERTIFICATES)
                val sig1 = pkg.signingInfo!!.apkContentsSigners
                val sig2 = systemPkg.signingInfo!!.apkContentsSigners
                signaturesMatch(sig1, sig2)
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Checks if package is installed.
     */
    fun isPackageInstalled(context: Context, packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false

        return try {
            // Flags 0 only test existence; NameNotFoundException means not installed.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Checks if caller is trusted.
     */
    fun isTrustedCaller(context: Context, uid: Int): Boolean {
        if (uid < 0) return false

        val pm = context.packageManager
        try {
            // With no package found, this returns false at once and skips the isSystemUid
            // fallback; the same holds when the UID has no packages.
            val ourPackage = findTrustedPackage(context) ?: return false
            @Suppress("DEPRECATION")
            val ourPkg = pm.getPackageInfo(ourPackage,
                PackageManager.GET_SIGNING_CERTIFICATES)

            val packages = pm.getPackagesForUid(uid) ?: return false

            for (pkgName in packages) {
                @Suppress("DEPRECATION")
                val pkg = pm.getPackageInfo(pkgName,
                    PackageManager.GET_SIGNING_CERTIFICATES)
                val sig1 = pkg.signingInfo!!.apkContentsSigners
                val sig2 = ourPkg.signingInfo!!.apkContentsSigners

                // A package is accepted if its signers are a subset of the found package's
                // signers, or if any one of them has a known digest.
                if (signaturesMatch(sig1, sig2) || hasKnownSignature(sig1)) {
                    return true
                }
            }
        } catch (e: Exception) {
            // The error is only logged; control falls through to the system-UID check.
            Logger.log(TAG, e)
        }

        // Reached when no package under the UID matched or when a lookup threw.
        return isSystemUid(context, uid)
    }
}
