/*
 * Robolectric tests of AdUtil.handleActionUrl, which runs an ad's tap action as chosen by
 * extra.act. Each call is followed by idling the main looper, so that the toasts and views it
 * posts are in place before the checks. The tests cover SMS and message intents, a browser landing
 * page, failure reasons, a download through a hidden WebView, and the browser fallback when the
 * context is not an activity.
 */
package com.obdabex.sdk.core.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.obdabex.sdk.core.AdSize;
import com.obdabex.sdk.core.AdView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HandleActionUrlTest {

    Activity activity;
    AdView adView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The slot plays no part in these tests; the view is only passed to handleActionUrl.
        adView = new AdView(activity, AdSize.Initial, "none");
    }

    JSONObject act(Context ctx, String ad) throws Exception {
        JSONObject result = AdUtil.handleActionUrl(ctx, adView, new JSONObject(ad));
        // Runs what handleActionUrl posted to the UI thread, such as a toast or the download
        // WebView.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void smsAndMessageActsStartTheirIntents() throws Exception {
        // Act 4 starts ACTION_SENDTO to the sms: url with sms_body copied over, and a handled act
        // returns an empty object.
        assertEquals("{}", act(activity, "{'url': 'sms:10086', 'extra': {'act': 4,"
                + " 'sms_body': 'hello'}}").toString());
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));

        // Here extra is a string holding JSON, which must be read the same as an object; act 5
        // copies subject and text into the mail extras.
        act(activity, "{'url': 'mailto:a@b.example', 'extra': '{\"act\": 5, \"subject\": \"s\","
                + " \"text\": \"t\"}'}");
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:a@b.example", message.getDataString());
        assertEquals("s", message.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("t", message.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void landingPageOutsideTheAppOpensTheBrowser() throws Exception {
        // Act 1 with inapp false hands the landing page to the browser instead of showing it in
        // the app.
        act(activity, "{'url': 'http://adhost.example/lp', 'extra': {'act': 1, 'inapp': false}}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://adhost.example/lp", browser.getDataString());
    }

    @Test
    public void unknownActOrBrokenAdGivesAReason() throws Exception {
        // An unknown act returns a reason instead of throwing; a failed act's reason is action
        // failed: followed by the url, so the ad with no url ends at the colon and the ad without
        // extra gets u appended.
        assertEquals("no action found",
                act(activity, "{'url': 'u', 'extra': {'act': 9}}").getString("reason"));
        assertEquals("action failed:",
                act(activity, "{'extra': {'act': 3}}").getString("reason"));
        assertEquals("action failed:u", act(activity, "{'url': 'u'}").getString("reason"));
    }

    @Test
    public void downloadLoadsTheUrlInAHiddenWebViewThatHandsTheFileToDownloadManager()
            throws Exception {
        final List<View> added = new ArrayList<>();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Records each view added to the decor, since the download WebView is added there but is
        // no longer attached by the time the test looks.
        decor.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        act(activity, "{'url': 'http://adhost.example/get', 'extra': {'act': 2}}");

        // Act 2 shows a toast and loads the url in an invisible WebView placed on the decor, which
        // is detached again once the looper is idle.
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        WebView webView = (WebView) added.get(0);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals("http://adhost.example/get", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.isAttachedToWindow());

        // Calling the WebView's download listener as a page would enqueues exactly one
        // DownloadManager request, named after the URL's last segment.
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "http://adhost.example/files/game.apk", "agent", null,
                "application/vnd.android.package-archive", 1000L);
        ShadowDownloadManager downloads = shadowOf(
                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse("http://adhost.example/files/game.apk"), request.getUri());
        assertEquals("application/vnd.android.package-archive", request.getMimeType());
        assertEquals("game.apk", request.getDestination().getLastPathSegment());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                request.getNotificationVisibility());

        // A load error reported to the WebView's client shows a second, different toast.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "no host",
                "http://adhost.example/get");
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutAnActivityOpensTheBrowser() throws Exception {
        // With an application context instead of an activity, act 2 opens the url in the browser.
        act(activity.getApplication(), "{'url': 'http://adhost.example/get', 'extra': {'act': 2}}");
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://adhost.example/get", browser.getDataString());
    }
}
