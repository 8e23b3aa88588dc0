package app.common;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pages of a redirect chain inside the WebView and tells the callback when the page it
 * ends on has finished loading.
 */
public class RedirectWebViewClient extends WebViewClient {

    public interface RedirectCallback {
        void onRedirectionCompleted();
    }

    private final RedirectCallback callback;

    public RedirectWebViewClient(RedirectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        callback.onRedirectionCompleted();
    }
}
