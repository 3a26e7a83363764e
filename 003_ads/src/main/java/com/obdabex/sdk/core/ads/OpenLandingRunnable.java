/*
 * Opens an ad's landing page. When extra.inapp is false it sends the URL to a browser. Otherwise
 * it adds a LandingPageView to the Activity's decor view, sized to the screen height minus the
 * status bar and anchored at the bottom. If the context is not an Activity or the view cannot be
 * built, it falls back to the browser.
 */
package com.obdabex.sdk.core.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdabex.sdk.core.AdView;

import org.json.JSONObject;

final class OpenLandingRunnable implements Runnable{

    OpenLandingRunnable(JSONObject extra, Context ctx, String url,
                        AdView adView) {
        super();
        this.extra = extra;
        this.context = ctx;
        this.url = url;
        this.adView = adView;
    }

    final JSONObject extra;
    final Context context;
    final String url;
    final AdView adView;

    @Override
    public void run() {
        // inapp defaults to true, so an ad without the flag opens in-app.
        if (!extra.optBoolean("inapp", true)) {
            AdUtil.openUrlInBrowser(context, url);
        } else {
            try {
                Activity a = (Activity) context;
                ViewGroup v = (ViewGroup) a.getWindow().getDecorView();

                Rect rect = new Rect();
                v.getWindowVisibleDisplayFrame(rect);
                // The visible frame's top edge gives the status bar height in pixels.
                int statusBarHeight = rect.top;
                AdLog.log("AdUtil.windowFlags:" + statusBarHeight);

                // Height example: heightPixels 1920 minus a 75 px status bar gives 1845 px.
                // Gravity BOTTOM then places the page just below the status bar.
                FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        DeviceInfo.getDisplayMetrics(context).heightPixels
                        - statusBarHeight);
                rp.gravity = Gravity.BOTTOM;
                v.addView(new LandingPageView(a, adView, url,
                                              extra), rp);

            } catch (Exception ex) {
                AdUtil.openUrlInBrowser(context, url);
            }
        }
    }
}
