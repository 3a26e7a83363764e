/*
 * WebView client for the landing page: it keeps every navigation inside the page's own WebView,
 * logs load errors, and cancels any load whose TLS certificate fails validation.
 */
package com.obdabex.sdk.core.ads;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class LandingWebViewClient extends WebViewClient {
    LandingWebViewClient(LandingPageView landingPage) {
        super();
        this.landingPage = landingPage;
    }

    final LandingPageView landingPage;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AdLog.log("AdContainer shouldOverrideUrlLoading", url);
        // Loading here and returning true keeps links inside the landing page instead of opening
        // an outside browser.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        AdLog.log("AdContainer onReceivedError", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        // 证书校验失败时不继续加载
        handler.cancel();
        // cancel() stops the load. Calling proceed() instead would display pages served with
        // invalid certificates.
        AdLog.log("AdContainer ssl error & cancel!");
    }
}
