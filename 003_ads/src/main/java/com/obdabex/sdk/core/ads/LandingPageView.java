/*
 * Full-window in-app ad page. A WebView fills the layout, a 50 dp close button sits at the top
 * right, and a 10 dp progress bar runs along the top, fed by ProgressChromeClient. Navigation
 * stays inside the page through LandingWebViewClient, and downloads go to AdDownloadListener. The
 * back key is swallowed, so CloseClickListener is the only way out shown here; it uses the adView
 * field to report the close.
 */
package com.obdabex.sdk.core.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obdabex.sdk.common.AdDownloadListener;
import com.obdabex.sdk.core.AdView;

import org.json.JSONObject;

public class LandingPageView extends RelativeLayout {

    /**
     * Intercepts only the ACTION_DOWN of BACK, returning true so the host Activity never sees it.
     * ACTION_UP and all other keys pass on to the children.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 在这里处理全局事件，比in-页面动作要优先
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // 屏蔽按返回键,通过自绘的按钮来控制返回动作
            AdLog.log("landingPage.backPressed");
            return true;
        } else {
            // 不拦截的可以交给子元素处理
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * The size is 50 dp converted with the display density, for example 50 * 2.0 = 100 px. A null
     * bitmap from the jar gives an empty drawable, but the tap area remains.
     */
    private void addCloseButton() {
        DisplayMetrics dm = DeviceInfo.getDisplayMetrics(activity);
        float density = dm.density;
        int size = 50;
        Bitmap closeBtn =  AdUtil.readBitmapFromJar("lp_close_btn.png");
        ImageView iv = new ImageView(activity);
        BitmapDrawable bd = new BitmapDrawable(closeBtn);
        iv.setBackgroundDrawable(bd);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                (int) (size * density), (int) (size * density));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(iv, lp);
        iv.setOnClickListener(new CloseClickListener(this));
    }

    /**
     * Used for density and view creation by addCloseButton, which runs from the constructor after
     * this is set.
     */
    Activity activity;
    /**
     * Read by CloseClickListener to send the close event.
     */
    AdView adView;

    public LandingPageView(Activity ctx, AdView adView, String url,
            JSONObject extra) {
        super(ctx);
        this.activity = ctx;
        this.adView = adView;
        // 内容区域，一个WebView
        WebView webView = new WebView(ctx);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);// 支持JS
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setNeedInitialFocus(false);// 设置进入WebView时不要获取焦点
        settings.setSupportZoom(true); // 支持缩放
        settings.setBuiltInZoomControls(true); // 支持内置缩放控件

        settings.setAllowFileAccess(false);

        // 设置离线缓存
        String databaseDir = ctx.getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(databaseDir);

        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(databaseDir);
        // App cache is capped at 5 * 1024 * 1024 = 5,242,880 bytes.
        settings.setAppCacheMaxSize(5 * 1024 * 1024);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(databaseDir);
        
        // 设置下载监听，提供下载功能
        webView.setDownloadListener(new AdDownloadListener(ctx, new JSONObject()));
        
        // 设置自定义WebViewClient，截获所有URL请求，处理URL跳转
        webView.setWebViewClient(new LandingWebViewClient(this));
        // Loading starts before the view is attached; progress callbacks begin once the chrome
        // client is set below.
        webView.loadUrl(url);
        // The WebView is added first, so the close button and progress bar added afterwards draw
        // above it.
        addView(webView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));

        // 添加关闭按钮
        addCloseButton();

        // 添加进度条
        ProgressBar progressBar = new ProgressBar(ctx, null,
                android.R.attr.progressBarStyleHorizontal);

        progressBar.setMax(100);
        // 10 dp tall, for example 30 px at density 3.0; it spans the full width at the top.
        int progressHeight = (int) (10 * DeviceInfo.getDisplayMetrics(ctx).density);
        LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, progressHeight);
        lp.addRule(ALIGN_PARENT_TOP);
        addView(progressBar, lp);
        // Set after the bar exists, because the client updates this bar on every progress change.
        webView.setWebChromeClient(new ProgressChromeClient(this, progressBar));

        // 设定焦点
        requestFocus();
    }
}
