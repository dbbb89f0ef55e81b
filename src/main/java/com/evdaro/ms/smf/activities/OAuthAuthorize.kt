/*
 * Runs an OAuth authorization page in a WebView for an app that started this activity for a
 * result, and reports the outcome as the activity result. onCreate checks the caller and extras,
 * sets up the WebView, installs OAuthWebViewClient and starts OAuthUrlTask. The client reads the
 * title of each finished page and ends the activity when the title reports success or failure.
 * Every exit goes through setResultAndFinish, which sets the result, applies a transition and
 * finishes.
 */
package com.evdaro.ms.smf.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.annotation.Keep
import com.evdaro.ms.smf.internal.util.ConnectivityHelper
import app.http.HttpRequest

class OAuthAuthorize : Activity() {

    internal lateinit var mConnectivityHelper: ConnectivityHelper

    internal lateinit var mWebView: WebView

    private lateinit var mProgressBar: ProgressBar

    /**
     * These request values are filled once in onCreate and stay null if onCreate exits early.
     */
    internal var callingPackage: String? = null

    internal var brand: String? = null

    internal var clientId: String? = null

    internal var redirectUri: String? = null

    internal var trackingId: String? = null

    internal var responseType: String? = null

    /**
     * A null data Intent sets only the code, so the caller receives no extras.
     */
    private fun setResultAndFinish(data: Intent?, result: Int) {
        if (data == null) {
            setResult(result)
        } else {
            setResult(result, data)
        }
        overridePendingTransition(2130772017, 2130772016)
        finish()
    }

    public override fun onBackPressed() {
        // Back always finishes with 103, the same code as an access_denied failure page, without
        // checking the WebView's history.
        setResultAndFinish(null, 103)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.oauth_activity)
        val extras = intent.extras
        // Missing extras, no calling package, or a missing client id, redirect URI or response
        // type each end with 102 before any view is set up.
        if (extras == null) {
            setResultAndFinish(null, 102)
            return
        }
        // getCallingPackage returns null when the activity was not started with
        // startActivityForResult, so such launches are rejected.
        callingPackage = getCallingPackage()
        if (callingPackage.isNullOrEmpty()) {
            setResultAndFinish(null, 102)
            return
        }
        mConnectivityHelper = ConnectivityHelper.getInstance(this)
        brand = extras.getString("smf_oauth_brand")
        // Brand and client id are removed from the bundle so that putExtras in OAuthWebViewClient
        // does not copy them into the success result, while redirect URI, tracking id and response
        // type stay in it.
        extras.remove("smf_oauth_brand")
        clientId = extras.getString("smf_oauth_client_id")
        extras.remove("smf_oauth_client_id")
        redirectUri = extras.getString("smf_oauth_redirect_uri")
        trackingId = extras.getString("smf_tracking_id")
        responseType = extras.getString("smf_oauth_response_type")
        if (clientId.isNullOrEmpty() || redirectUri.isNullOrEmpty() || responseType.isNullOrEmpty()) {
            setResultAndFinish(null, 102)
            return
        }
        mProgressBar = findViewById<View>(R.id.oauth_progress_bar) as ProgressBar
        mProgressBar.visibility = View.VISIBLE
        mWebView = findViewById<View>(R.id.oauth_webview) as WebView
        val settings = mWebView.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.userAgentString = HttpRequest.USER_AGENT
        // The client is installed before OAuthUrlTask runs and keeps the trimmed extras bundle for
        // the success result.
        mWebView.setWebViewClient(OAuthWebViewClient(extras))
        OAuthUrlTask(this).execute()
        overridePendingTransition(2130772015, 2130772017)
    }

    @Keep
    inner class OAuthWebViewClient(private val mExtras: Bundle) : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        @Suppress("NewApi")
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning false from both overloads lets the WebView load every URL itself.
            return false
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // The progress bar is hidden after every finished page, even when that page does not
            // end the flow.
            mProgressBar.visibility = View.GONE
            val title = view.title
            // Titles that start with neither word, and Success titles without a key=value part,
            // leave the activity open for the next page.
            if (title.isNullOrEmpty()) return
            if (title.startsWith("Success")) {
                // Example: "Success code=abc" splits on spaces into ["Success", "code=abc"], then
                // on "=" into ["code", "abc"], so "abc" is returned as smf_oauth_code with 100;
                // the key before "=" is not checked.
                val elements = title.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (elements.size > 1) {
                    val paramPair = elements[1].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (paramPair.size > 1) {
                        setResultAndFinish(Intent().apply {
                            putExtra("smf_oauth_code", paramPair[1])
                            putExtras(mExtras)
                        }, 100)
                        return
                    }
                }
            } else if (title.startsWith("Failure")) {
                val elements = title.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (elements.size > 1) {
                    val paramPair = elements[1].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Example: "Failure error=access_denied" finishes with 103; any other Failure
                    // title, including one with no second word, finishes with 101.
                    if (paramPair.size > 1 && "access_denied" == paramPair[1]) {
                        setResultAndFinish(null, 103)
                        return
                    }
                }
                setResultAndFinish(null, 101)
            }
        }
    }

    companion object {
        const val DEFAULT_RESULT = 0

        /**
         * Lets other classes end the activity; the argument order (result, data) is the reverse of
         * setResultAndFinish.
         */
        internal fun finishActivityWith(activity: OAuthAuthorize, result: Int, data: Intent?) = activity.setResultAndFinish(data, result)
    }
}
