/*
 * Robolectric test that the splash screen shows its ad from a local ad server and then starts
 * UnityPlayerProxyActivity after five seconds of looper time, finishing itself.
 */
package com.obdabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import com.obdabex.sdk.core.AdView;
import com.obdabex.sdk.stub.AdServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerProxyActivity;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash screen against the ad server stand-in serving the example ads in stubs/ads. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsTheSplashAdThenStartsUnityAfterFiveSeconds() throws Exception {
        HttpServer server = AdServer.start(new File("../stubs/ads"), 0);
        AdView.server = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        AdView adView = (AdView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // Waits up to about 10 s of real time, idling the main looper so the worker's image post
        // runs.
        for (int i = 0; i < 500 && adView.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is stopped as soon as the ad is in, so the launch that follows needs no
        // network.
        server.stop(0);
        assertEquals(1, adView.getChildCount());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Exactly five seconds of looper time reaches the delayed launch; before it, nothing had
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent unity = shadowOf(splash).getNextStartedActivity();
        assertEquals(UnityPlayerProxyActivity.class.getName(), unity.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
