/*
 * Robolectric tests of the splash screen. Each test starts a local ad server on a port the system
 * picks and points the static AdView.server at it. It then builds SplashActivity through create,
 * start and resume. Images arrive during real sleeps while the paused main looper is idled, but
 * only idleFor moves the looper clock, so the five seconds are counted from the idleFor calls
 * alone. The tests check the timed start of AppActivity, the hold after a tap and that a destroyed
 * splash starts nothing.
 */
package com.obdabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.obdabex.sdk.core.AdView;
import com.obdabex.sdk.core.ads.LandingPageView;
import com.obdabex.sdk.stub.AdServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.time.Duration;
import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The splash screen against the ad server stand-in serving the example ads in stubs/ads. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    HttpServer server;
    ActivityController<SplashActivity> splash;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and the ads folder path is resolved against
        // the working directory the tests run in.
        server = AdServer.start(new File("../stubs/ads"), 0);
        // The address is static, so it must be set before the activity is built and its AdView
        // starts fetching.
        AdView.server = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the splash ad's image and returns it. */
    ImageView shownAd() throws InterruptedException {
        ViewGroup content = splash.get().findViewById(android.R.id.content);
        AdView adView = (AdView) content.getChildAt(0);
        // At most 500 waits of 20 ms, about 10 s, and each idle runs the image post that AdView's
        // worker thread queued.
        for (int i = 0; i < 500 && adView.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (ImageView) adView.getChildAt(0);
    }

    static Bitmap bitmap(android.graphics.drawable.Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }

    void assertGameStarted() {
        Intent game = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void showsTheSplashAdThenStartsTheGameAfterFiveSeconds() throws Exception {
        // The example ad's image is 320 pixels high, and 4900 ms of looper time is still short of
        // the five-second launch.
        assertEquals(320, bitmap(shownAd().getDrawable()).getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertGameStarted();
    }

    @Test
    public void aTappedAdHoldsTheGameUntilItsLandingPageIsClosed() throws Exception {
        shownAd().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) splash.get().getWindow().getDecorView();
        // The landing page opened by the tap is expected to be the newest child of the window's
        // decor view.
        LandingPageView page = (LandingPageView) decor.getChildAt(decor.getChildCount() - 1);

        // Six seconds pass the launch time, yet the tap cleared the splash's flag, so the timed
        // launch starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Back is consumed by the page but does not close it.
        assertTrue(page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(page.isAttachedToWindow());

        View close = page.getChildAt(1);
        assertEquals(100, bitmap(close.getBackground()).getWidth());
        // Closing the page reports lpClose, which starts the game because nothing has been
        // launched yet.
        close.performClick();
        assertFalse(page.isAttachedToWindow());
        assertGameStarted();
    }

    @Test
    public void nothingStartsAfterTheSplashIsDestroyed() throws Exception {
        // Once destroyed, the splash must not start the game when its delayed launch comes due.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
