/*
 * Starts a file download for the download action by loading the URL in an off-screen WebView whose
 * AdDownloadListener receives the download. If setup fails, for example when the context is not an
 * Activity, the URL is opened in a browser instead. It runs on the AdView handler that
 * handleActionUrl posts it to.
 */
package com.obdabex.sdk.core.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obdabex.sdk.common.AdDownloadListener;

import org.json.JSONObject;

final class DownloadRunnable implements Runnable {

    DownloadRunnable(Context ctx, JSONObject extra, String url) {
        super();
        this.context = ctx;
        this.extra = extra;
        this.url = url;
    }

    final Context context;
    final JSONObject extra;
    final String url;

    @Override
    public void run() {
        // The "download started" toast is shown before anything can fail, so it also appears when
        // the browser fallback runs.
        Toast alertDownloading = Toast.makeText(context, "开始下载",
                                                Toast.LENGTH_SHORT);
        alertDownloading.show(); // 提示开始下载
        try {
            // The cast throws ClassCastException for a non-Activity context, which sends the URL
            // to openUrlInBrowser.
            Activity a = (Activity) context;
            ViewGroup v = (ViewGroup) a.getWindow().getDecorView();

            // 利用WebView+DownloadListener实现下载功能
            WebView webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(false);
            // DownloadWebViewClient keeps redirects in this WebView so the final file URL reaches
            // the download listener.
            webView.setWebViewClient(new DownloadWebViewClient(this));
            webView.setDownloadListener(new AdDownloadListener(context, extra));
            webView.loadUrl(url);

            // 隐藏WebView，添加到当前activity后再移除
            webView.setVisibility(View.INVISIBLE);
            // Briefly attaches the invisible 1x1 view to the window's decor view and detaches it
            // straight away.
            v.addView(webView,
                    new RelativeLayout.LayoutParams(1, 1));
            v.removeView(webView);
        } catch (Exception ex) {
            AdUtil.openUrlInBrowser(context, url);
        }
    }

}
