/*
 * WebView client for the hidden download WebView: it loads every redirected URL in the same view
 * so the download listener sees the final target, and shows a "download failed" toast when the
 * load errors.
 */
package com.obdabex.sdk.core.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class DownloadWebViewClient extends WebViewClient {

    DownloadWebViewClient(DownloadRunnable downloadTask) {
        super();
        this.downloadTask = downloadTask;
    }

    final DownloadRunnable downloadTask;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AdLog.log("startToDownload：" + url);
        // Returning true after loading it here stops the system from handing the URL to an outside
        // app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        Toast alertFailed = Toast.makeText(view.getContext(), "下载失败",
                Toast.LENGTH_SHORT);
        alertFailed.show();
    }
}
