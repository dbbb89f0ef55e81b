// Stand-in for the WebView engine on the host: fetches the page (bundled asset or HTTP), keeps its title and tells the WebViewClient.
package stubs.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private static final String ASSETS = "file:///android_asset/";
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @RealObject
    private WebView view;
    private String title;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        String page;
        try {
            page = fetch(url, headers);
        } catch (IOException e) {
            post(client -> client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), url));
            return;
        }
        Matcher matcher = TITLE.matcher(page);
        title = matcher.find() ? matcher.group(1).trim() : url;
        post(client -> {
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        });
    }

    @Override
    @Implementation
    protected String getTitle() {
        return title;
    }

    private String fetch(String url, Map<String, String> headers) throws IOException {
        InputStream in;
        if (url.startsWith(ASSETS)) {
            in = view.getContext().getAssets().open(url.substring(ASSETS.length()));
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", getSettings().getUserAgentString());
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        }
        try (InputStream stream = in) {
            return stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void post(java.util.function.Consumer<WebViewClient> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                callback.accept(client);
            }
        });
    }
}
