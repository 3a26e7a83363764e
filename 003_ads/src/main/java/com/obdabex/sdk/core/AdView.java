package com.obdabex.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdabex.sdk.core.ads.AdLog;
import com.obdabex.sdk.core.ads.AdUtil;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the ad of one slot, from the list that preLoad fetched, as an image filling the view. A
 * tap runs the ad's action and is reported to the listener. An ad holds "slot", "image" (an
 * address, relative to the server's), "url" and "extra", as AdUtil.handleActionUrl reads them.
 */
public class AdView extends RelativeLayout {

    /** The ad server; an app's ad list is at server + "ad.html?appkey=" + its key. */
    public static String server = "http://adhost.example/";

    // One worker thread, so that an AdView's fetch comes after a preLoad still under way.
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private static JSONArray ads = new JSONArray();

    public static void preLoad(final Context ctx, final String appKey) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray list = new JSONArray();
                try {
                    list = new JSONArray(AdUtil.httpGet(ctx, server + "ad.html?appkey=" + appKey));
                } catch (Exception ex) {
                    AdLog.log("AdView.preLoad", appKey, ex);
                }
                ads = list;
            }
        });
    }

    public final Handler handler = new Handler(Looper.getMainLooper());

    AdEventListener listener;

    public AdView(Context ctx, AdSize size, final String slot) {
        super(ctx);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                show(slot);
            }
        });
    }

    // Runs on the worker thread; the image is set on the UI thread.
    private void show(String slot) {
        for (int i = 0; i < ads.length(); i++) {
            final JSONObject ad = ads.optJSONObject(i);
            if (ad == null || !slot.equals(ad.optString("slot"))) {
                continue;
            }
            final Bitmap bm = fetchImage(ad.optString("image"));
            if (bm == null) {
                AdLog.log("AdView no image for slot", slot);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView iv = new ImageView(getContext());
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    iv.setImageBitmap(bm);
                    iv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdLog.log("AdView.click", AdUtil.handleActionUrl(getContext(),
                                    AdView.this, ad));
                            notifyEvent("onClick", ad);
                        }
                    });
                    addView(iv, new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
                    AdLog.log("AdView shows", ad);
                }
            });
            return;
        }
        AdLog.log("AdView no ad for slot", slot);
    }

    private static Bitmap fetchImage(String image) {
        try {
            return AdUtil.downloadBitmap(new URL(new URL(server), image).toString());
        } catch (Exception ex) {
            AdLog.log("AdView.fetchImage", image, ex);
            return null;
        }
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void notifyEvent(String event, JSONObject data) {
        if (listener != null) {
            listener.onAdEvent(event, data);
        }
    }
}
