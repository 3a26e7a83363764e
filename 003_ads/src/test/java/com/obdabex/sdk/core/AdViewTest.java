/*
 * Robolectric tests of AdView against a local ad server that serves a temporary folder. Each test
 * writes an ad list and PNG images there and preloads the list for one key. It then builds AdViews
 * whose fetches queue behind the preload on AdView's single worker thread. Images reach the view
 * through posts to the paused main looper, so shownAd idles that looper until the first child
 * appears.
 */
package com.obdabex.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import com.obdabex.sdk.stub.AdServer;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    @Rule public TemporaryFolder ads = new TemporaryFolder();

    HttpServer server;
    Activity activity;

    @Before
    public void startServer() throws Exception {
        server = AdServer.start(ads.getRoot(), 0);
        // Set before preLoad, since both the list request and the image addresses are built from
        // this static value.
        AdView.server = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(ads.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a black PNG of the given size, so a test can tell which ad was shown from the
     * bitmap's size.
     */
    void image(String name, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png",
                new File(ads.getRoot(), name));
    }

    /** Idles the UI thread until the worker has handed the view its image. */
    static View shownAd(AdView view) throws InterruptedException {
        // At most 500 waits of 20 ms, about 10 s, after which getChildAt returns null for an empty
        // view.
        for (int i = 0; i < 500 && view.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getChildAt(0);
    }

    @Test
    public void eachSlotShowsItsOwnPreloadedAd() throws Exception {
        // org.json accepts the single quotes; slot 2 must pick two.png, 30 by 40, and not the
        // list's first entry.
        write("k1.json", "[{'slot': '1', 'image': 'one.png'}, {'slot': '2', 'image': 'two.png'}]");
        image("one.png", 10, 20);
        image("two.png", 30, 40);

        AdView.preLoad(activity, "k1");
        // Slot 3 has no ad, and its fetch runs before slot 2's on the same worker, so once two
        // shows its image, none is final at zero children.
        AdView none = new AdView(activity, AdSize.Initial, "3");
        AdView two = new AdView(activity, AdSize.Initial, "2");

        Bitmap shown = ((BitmapDrawable) ((ImageView) shownAd(two)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertEquals(0, none.getChildCount());
    }

    @Test
    public void tapRunsTheAdsActAndTellsTheListener() throws Exception {
        write("k2.json", "[{'slot': '2', 'image': 'ad.png', 'url': 'http://adhost.example/page',"
                + " 'extra': {'act': 3}}]");
        image("ad.png", 5, 5);
        AdView.preLoad(activity, "k2");
        AdView view = new AdView(activity, AdSize.Initial, "2");
        final List<String> events = new ArrayList<>();
        // The listener is read only on a tap, so setting it after construction is enough.
        view.setListener((event, data) -> events.add(event + " " + data.optString("url")));

        shownAd(view).performClick();

        // Act 3 opens the ad's url as a browser view intent, and the listener hears onClick with
        // that same ad.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://adhost.example/page", browser.getDataString());
        assertEquals("[onClick http://adhost.example/page]", events.toString());
    }
}
