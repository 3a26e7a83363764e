/*
 * Robolectric tests of AdUtil's HTTP helpers against a local server over a temporary folder, with
 * extra handlers added per test. They pin down how httpGet reads bodies and treats redirects, and
 * what the two POST helpers send and return. They also check when openConnection2 goes through a
 * proxy, which depends on the APN name in the mobile network's extra info.
 */
package com.obdabex.sdk.core.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.obdabex.sdk.stub.AdServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdUtilHttpTest {

    @Rule public TemporaryFolder files = new TemporaryFolder();

    Context ctx = RuntimeEnvironment.getApplication();
    HttpServer server;
    String base;

    @Before
    public void startServer() throws Exception {
        server = AdServer.start(files.getRoot(), 0);
        // Port 0 lets the system choose a free port, which is read back here to build the base
        // address.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(files.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void httpGetGivesTheBodyOnlyWithAContentLength() throws Exception {
        write("list.json", "[1,\n2]");
        write("empty.json", ""); // served chunked, without a content length

        // The line break in the body is dropped, so the lines read are joined with no separator; a
        // missing file's 404 gives an empty result.
        assertEquals("[1,2]", AdUtil.httpGet(ctx, base + "list.json"));
        assertEquals("{error}", AdUtil.httpGet(ctx, base + "empty.json"));
        assertEquals("", AdUtil.httpGet(ctx, base + "missing.json"));
    }

    @Test
    public void httpGetFollowsNoRedirectFromTheAdAddress() throws Exception {
        write("list.json", "[1]");
        for (String path : new String[] {"/moved", "/adhost.example/ad.html"}) {
            // Both paths answer 302 pointing at list.json, and -1 sends the headers with no body.
            server.createContext(path, exchange -> {
                exchange.getResponseHeaders().add("Location", base + "list.json");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
        }

        // An ordinary address follows the redirect to list.json, while one whose path holds
        // adhost.example/ad.html does not, giving an empty result.
        assertEquals("[1]", AdUtil.httpGet(ctx, base + "moved"));
        assertEquals("", AdUtil.httpGet(ctx, base + "adhost.example/ad.html?appkey=k"));
    }

    @Test
    public void postsSendTheirBodyAndGiveTheReplyOnlyOn200() throws Exception {
        server.createContext("/echo", exchange -> {
            byte[] reply = (exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });

        // Text bodies go out as ISO-8859-1 plain text and JSON bodies as application/json; the
        // echo handler returns both, so the test sees the header and the body.
        assertEquals("text/plain; charset=ISO-8859-1 a=1",
                AdUtil.httpPostText(ctx, base + "echo", "a=1"));
        assertEquals("application/json {\"a\":1}",
                AdUtil.httpPostJson(ctx, base + "echo", new JSONObject().put("a", 1)));
        // Any answer but 200, such as the 404 for an unknown path, gives {} instead of a body.
        assertEquals("{}", AdUtil.httpPostText(ctx, base + "missing", "a=1"));
        assertEquals("{}", AdUtil.httpPostJson(ctx, base + "missing", new JSONObject()));
    }

    @Test
    public void wapApnsConnectThroughTheirProxyAndOthersDirectly() throws Exception {
        ConnectivityManager manager = ctx.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // With no Wi-Fi info set, the mobile network is the one checked for its APN.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);

        // An APN of CMWAP sends the connection through a proxy and keeps the given connect and
        // read timeouts.
        shadowOf(mobile).setExtraInfo("CMWAP");
        HttpURLConnection wap = AdUtil.openConnection2(ctx, base, 1000, 2000);
        assertTrue(wap.usingProxy());
        assertEquals(1000, wap.getConnectTimeout());
        assertEquals(2000, wap.getReadTimeout());

        // With cmnet as the APN, the same call connects directly.
        shadowOf(mobile).setExtraInfo("cmnet");
        assertFalse(AdUtil.openConnection2(ctx, base, 1000, 2000).usingProxy());
    }
}
