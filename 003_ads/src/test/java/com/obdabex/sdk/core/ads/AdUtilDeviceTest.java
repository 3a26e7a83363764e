/*
 * Robolectric tests of AdUtil's device helpers against a shadowed package manager, connectivity
 * manager and storage state. They cover listing installed user apps with their install times,
 * package and permission checks, and aiming a URL at a browser. They also cover naming the network
 * type, deleting external files, and the Base64 and JSON list encoders.
 */
package com.obdabex.sdk.core.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import java.io.File;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AdUtilDeviceTest {

    Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with version 1.2, first installed at 100 and updated at 200, the given
     * application flags and an APK path under /data/app.
     */
    void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.2";
        info.firstInstallTime = 100L;
        info.lastUpdateTime = 200L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = "/data/app/" + name + ".apk";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void packageHelpersSeeUserAppsTheirTimesAndPermissions() throws Exception {
        install(app.getPackageName(), 0); // Robolectric's own app has no sourceDir
        install("com.example.game", 0);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);

        JSONObject game = null;
        // Each entry holds the package in p, its install and update times in t1 and t2 and its
        // version in v; a FLAG_SYSTEM package must not appear.
        JSONArray apps = AdUtil.getInstalledAppsInfo(app);
        for (int i = 0; i < apps.length(); i++) {
            assertFalse("com.example.system".equals(apps.getJSONObject(i).getString("p")));
            if ("com.example.game".equals(apps.getJSONObject(i).getString("p"))) {
                game = apps.getJSONObject(i);
            }
        }
        assertEquals(100L, game.getLong("t1"));
        assertEquals(200L, game.getLong("t2"));
        assertEquals("1.2", game.getString("v"));
        assertTrue(AdUtil.isPackageInstalled(app, "com.example.game"));
        assertFalse(AdUtil.isPackageInstalled(app, "com.example.absent"));
        // A package that is not installed gives 0 as its first install time rather than an
        // exception.
        assertEquals(0L, AdUtil.getFirstInstallTime(app, "com.example.absent"));

        // Only a granted permission counts; CAMERA is never granted here.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        assertTrue(AdUtil.hasPermission(app, Manifest.permission.INTERNET));
        assertFalse(AdUtil.hasPermission(app, Manifest.permission.CAMERA));
    }

    @Test
    public void openUrlInBrowserTargetsAnInstalledBrowser() throws Exception {
        // The browser package gets a launcher activity so that openUrlInBrowser can find a
        // component to aim its intent at.
        install("com.android.browser", 0);
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(browser, launcher);

        AdUtil.openUrlInBrowser(app, "http://adhost.example/");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(browser, started.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://adhost.example/", started.getDataString());
        // The intent is started from the application, not an activity, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void networkTypeIsNoneWifiOrTheMobileSubtype() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // No active network gives none, a Wi-Fi network gives wifi, and a mobile one is named from
        // its subtype; subtype 13, still connecting, gives the fallback string asserted below.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("none", AdUtil.getNetworkType(app));

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        assertEquals("wifi", AdUtil.getNetworkType(app));

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTING);
        shadowOf(manager).setActiveNetworkInfo(mobile);
        assertEquals("unkown", AdUtil.getNetworkType(app));
    }

    @Test
    public void externalFileIsDeletedOnlyWhenStorageIsMounted() throws Exception {
        // The file exists, but storage is not yet reported as mounted, so the first delete must
        // fail.
        File file = new File(Environment.getExternalStorageDirectory(), "ad.tmp");
        file.getParentFile().mkdirs();
        file.createNewFile();
        assertFalse(AdUtil.deleteExternalFile("ad.tmp"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(AdUtil.deleteExternalFile("ad.tmp"));
        assertFalse(file.exists());
        // A second delete finds no file and reports false.
        assertFalse(AdUtil.deleteExternalFile("ad.tmp"));
    }

    @Test
    public void encodersTakeHighBytesAndNestedLists() {
        // Bytes with the high bit set must be read as unsigned: three bytes make four characters,
        // five make eight with one padding sign, and one makes four with two.
        assertEquals("llll", AdUtil.base64Encode(new byte[] {-1, -1, -1}));
        assertEquals("llllllZ=", AdUtil.base64Encode(new byte[] {-1, -1, -1, -1, -1}));
        assertEquals("lY==", AdUtil.base64Encode(new byte[] {-1}));

        assertEquals("[[\"a\",\"b\"],[]]",
                AdUtil.toJsonArray(Arrays.asList(new String[] {"a", "b"}, new String[0])).toString());
        // A list of string arrays becomes nested JSON arrays, an empty array stays empty, and null
        // gives an empty array.
        assertEquals("[]", AdUtil.toJsonArray(null).toString());
    }
}
