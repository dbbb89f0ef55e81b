/*
 * Watches HTTP errors in the testbed's web view. For a 401 it parses the response body as JSON and
 * reads its "error" field. "expired_authtoken" reloads the same URL with the same post data.
 * "invalid_authtoken" and other values are only logged, as are failures to read or parse the body.
 */
package com.eltador.att.entitlement;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class TokenRefreshWebViewClient extends WebViewClient
{

    final Testbed testbed;
    final String url;
    final String postData;

    TokenRefreshWebViewClient(Testbed testbed, String url, String postData)
    {
        this.testbed = testbed;
        this.url = url;
        this.postData = postData;
    }

    @Override
    public final void onReceivedHttpError(WebView webview, WebResourceRequest webresourcerequest, WebResourceResponse webresourceresponse)
    {
        int i = webresourceresponse.getStatusCode();
        Log.e("entitlement-Testbed", (new StringBuilder("HTTP error ")).append(i).toString());
        // Only 401 responses are inspected; every other status is just logged.
        if (i == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            try
            {
                // A body without an "error" field makes getString throw a JSONException, which the
                // catch below logs.
                String error = new JSONObject(Testbed.readStream(webresourceresponse.getData())).getString("error");
                Log.e("entitlement-Testbed", (new StringBuilder("error: ")).append(error).toString());
                switch (error)
                {
                case "invalid_authtoken":
                    break;

                case "expired_authtoken":
                    // reload the page to get a fresh token
                    Testbed.loadWebPage(testbed, url, postData);
                    break;

                default:
                    break;
                }
            }
            catch (IOException | JSONException e)
            {
                Log.e("entitlement-Testbed", "failed to read body", e);
            }
        }
    }
}
