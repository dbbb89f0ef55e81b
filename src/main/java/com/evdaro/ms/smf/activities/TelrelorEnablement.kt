/*
 * Drives an enablement flow that switches between a status fragment and a web fragment. onCreate
 * accepts either a token from the extras or a calling package approved by PermissionChecker. It
 * then posts EnablementUiRunnable and starts TelrelorEnablementTask. Other classes read and change
 * the activity's private state, result code, service and fragments through the companion
 * accessors. Every exit goes through setResultAndFinish.
 */
package com.evdaro.ms.smf.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.auth.token.AccessToken
import com.evdaro.ms.smf.internal.util.PermissionChecker
import app.deviceservice.TelreLorService

class TelrelorEnablement : FragmentActivity() {

    /**
     * Null unless an smf_oauth_token extra was given and AccessToken.factory returned a token.
     */
    private var tokenSession: AccessToken? = null

    /**
     * Changed only through the companion setState; the value 2 lets back presses navigate inside
     * the web fragment.
     */
    private var state = 0

    private val statusFragmentLazy by lazy { InflatedLayoutFragment() }

    private val mainFragmentLazy by lazy { TelrelorWebFragment() }

    /**
     * Built on first use while holding TelreLorService.constructionLock, so it never runs at the
     * same time as other constructions under that lock.
     */
    private val managerLazy by lazy {
        synchronized(TelreLorService.constructionLock) {
            TelreLorService(this)
        }
    }

    private val contextLazy: Context by lazy { this }

    /**
     * Volatile so that a write through setResultCode on one thread is seen by reads on another; it
     * starts at -600.
     */
    @Volatile
    private var resultCode = -600

    /**
     * Readable by anyone but written only through the companion setAddressUpdateUrl.
     */
    var addressUpdateUrl: String? = null
        private set

    // A status of Int.MIN_VALUE means no status extra is returned
    private fun setResultAndFinish(result: Int, status: Int, animate: Boolean) {
        if (status > Int.MIN_VALUE) {
            setResult(result, Intent().apply {
                putExtra("smf_telrelor_status", status)
            })
        } else {
            setResult(result)
        }
        if (animate) {
            overridePendingTransition(2130772017, 2130772016)
        }
        finish()
    }

    /**
     * Returns false for a null or empty name or any failed package lookup; otherwise the answer
     * depends only on the app's uid.
     */
    private fun isPackageAuthorized(packageName: String?): Boolean {
        if (packageName == null || packageName.isEmpty()) return false
        val packageInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (ignored: Exception) {
            null
        }
        val appInfo = packageInfo?.applicationInfo ?: return false
        return PermissionChecker.isTrustedCaller(this, appInfo.uid)
    }

    private fun finishWithStatus(status: Int) {
        // Status results always use code 100 and the animated exit.
        setResultAndFinish(100, status, true)
    }

    private fun updateUi() {
        // runOnUiThread runs the runnable at once on the main thread and posts it from any other
        // thread.
        runOnUiThread(EnablementUiRunnable(this, 1))
    }

    fun finishWithResult(result: Int, animate: Boolean) {
        setResultAndFinish(result, Int.MIN_VALUE, animate)
    }

    public override fun onBackPressed() {
        // Reading the lazy value creates the web fragment here even when state is not 2.
        val mainFragment = mainFragmentLazy
        when {
            // Back navigates inside the web fragment only in state 2 and only when
            // goBackIfPossible returns true; otherwise the activity finishes with 101.
            state == 2 && mainFragment.goBackIfPossible() -> return
            else -> finishWithResult(101, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help_activity)
        val extras = intent.extras
        if (extras != null && extras.containsKey("smf_oauth_token")) {
            val tokenString = extras.getString("smf_oauth_token", null)
            extras.remove("smf_oauth_token")
            tokenSession = AccessToken.factory(this, tokenString)
        }
        // A token skips the package check; without one, an unknown or rejected caller ends with
        // 103 and no transition.
        if (tokenSession == null && !isPackageAuthorized(getCallingPackage())) {
            finishWithResult(103, false)
        } else {
            runOnUiThread(EnablementUiRunnable(this, 1))
            overridePendingTransition(2130772015, 2130772017)
            // The task starts with 0 here, while TelrelorJsBridge starts the same task with 1 when
            // the account status changes.
            TelrelorEnablementTask(this, 0).execute()
        }
    }

    companion object {
        const val NO_RESULT = 0

        internal fun getContextOf(a: TelrelorEnablement): Context = a.contextLazy
        internal fun checkPackageAuthorized(a: TelrelorEnablement, packageName: String?) = a.isPackageAuthorized(packageName)
        internal fun getToken(a: TelrelorEnablement) = a.tokenSession
        internal fun getResultCode(a: TelrelorEnablement) = a.resultCode
        internal fun setResultCode(a: TelrelorEnablement, result: Int) { a.resultCode = result }
        internal fun getManager(a: TelrelorEnablement) = a.managerLazy
        internal fun setAddressUpdateUrl(a: TelrelorEnablement, url: String?) { a.addressUpdateUrl = url }
        internal fun getState(a: TelrelorEnablement) = a.state
        internal fun setState(a: TelrelorEnablement, state: Int) { a.state = state }
        internal fun finishWithStatus(a: TelrelorEnablement, status: Int) = a.finishWithStatus(status)
        internal fun postUiUpdate(a: TelrelorEnablement) = a.updateUi()
        internal fun getWebFragment(a: TelrelorEnablement) = a.mainFragmentLazy
        internal fun getStatusFragment(a: TelrelorEnablement) = a.statusFragmentLazy
    }
}
