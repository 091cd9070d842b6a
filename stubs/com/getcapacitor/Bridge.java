// Stand-in for Capacitor's Android runtime, which no registry serves: a WebView that loads the page.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    public Bridge(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Real Capacitor serves the page from localhost instead.
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    public WebView getWebView() {
        return webView;
    }
}
