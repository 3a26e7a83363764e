/*
 * Static helpers for the ad module: a base64 encoder with a custom 64-character alphabet, HTTP GET
 * and POST helpers, bitmap loading from the network or from jar resources, package and network
 * queries, and dispatch of an ad's click action. handleActionUrl is the hub. It reads the ad's
 * "act" code and either posts an OpenLandingRunnable or a DownloadRunnable to the AdView's
 * handler, or starts a system intent directly. httpGet builds its connection through
 * openConnection2, which picks a carrier WAP proxy from the current APN. The class keeps no
 * per-call state; the public static fields are shared mutable settings.
 */
package com.obdabex.sdk.core.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.obdabex.sdk.core.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class AdUtil {

    /**
     * Public, mutable global switch; nothing in this class reads it.
     */
    public static boolean enabled = false;

    /**
     * Name of a recommendation-list file, kept as a shared setting; this class never opens it.
     */
    public static String recommendListFile = "rcmdlist.txt";

    /**
     * Holds exactly 64 symbols, indexed 0 to 63 by base64Encode. Reordering or resizing it changes
     * every encoded output, so any decoder must use the same table.
     */
    public static char[] base64Alphabet = "0Ge5Q6wnuBML3Wg-8s7kAjOr2xohRHif1CczEXDKq_VaUPJdYpy9TSNvIFmbZ4tl"
            .toCharArray();

    /**
     * Fixed HTTP proxy used by openConnection2 for APNs that start with cmwap, uniwap or 3gwap.
     */
    private static final Proxy wapProxy = new Proxy(Proxy.Type.HTTP,
            new InetSocketAddress("10.0.0.172", 80));

    /**
     * Fixed HTTP proxy used by openConnection2 for APNs that start with ctwap.
     */
    private static final Proxy ctWapProxy = new Proxy(Proxy.Type.HTTP,
            new InetSocketAddress("10.0.0.200", 80));

    /**
     * Standard base64 bit layout, but symbols come from base64Alphabet and padding is '='. Output
     * length is 4 * ceil(n / 3), and an empty array gives "". Example: bytes 0x4D 0x61 0x6E give
     * alphabet indices 19, 22, 5 and 46.
     */
    public static String base64Encode(byte[] data) {
        StringBuilder encoded = new StringBuilder();
        int count = data.length / 3;// 需要编码的次数
        for (int i = 0; i < count; i++) {
            // 先获取第一个数的前六位
            int i1 = (data[i * 3] >> 2) & 0x3F;
            // The & 0x3F masks in this loop cancel the sign extension of negative bytes, so each
            // index stays within 0 to 63.
            encoded.append(base64Alphabet[i1]);
            // 再获取第一个数的后两位
            int i2 = (data[i * 3] << 4) & 0x3F;
            // 再获取第二个数的前四位
            i2 += (data[i * 3 + 1] >> 4) & 0x0F;
            encoded.append(base64Alphabet[i2 & 0x3F]);
            // 再获取第二个数的后四位
            int i3 = (data[i * 3 + 1] << 2) & 0x3F;
            // 再获取第三个数的前2位
            i3 += (data[i * 3 + 2] >> 6) & 0x03;
            encoded.append(base64Alphabet[i3 & 0x3F]);
            // 再获取第三个数的后六位
            int i4 = data[i * 3 + 2] & 0x3F;
            encoded.append(base64Alphabet[i4]);
        }

        // 计算结尾需要补位的情况，即不是3的整数倍时
        count = data.length % 3;
        // One leftover byte gives two symbols and "=="; two leftover bytes give three symbols and
        // "=".
        if (count == 1) {
            // 先获取第一个数的前六位
            int i1 = (data[(data.length / 3) * 3] >> 2) & 0x3F;
            encoded.append(base64Alphabet[i1]);
            // 再获取第一个数的后两位
            int i2 = (data[(data.length / 3) * 3] << 4) & 0x30;
            encoded.append(base64Alphabet[i2 & 0x3F]);
            // 后边默认填充==
            encoded.append("==");
        } else if (count == 2) {
            // 先获取第一个数的前六位
            int i1 = (data[(data.length / 3) * 3] >> 2) & 0x3F;
            encoded.append(base64Alphabet[i1]);
            // 再获取第一个数的后两位
            int i2 = (data[(data.length / 3) * 3] << 4) & 0x30;
            // 再获取第二个数的前四位
            i2 += (data[(data.length / 3) * 3 + 1] >> 4) & 0x0F;
            encoded.append(base64Alphabet[i2 & 0x3F]);
            // 再获取第二个数的后四位
            int i3 = (data[(data.length / 3) * 3 + 1] << 2) & 0x3c;
            encoded.append(base64Alphabet[i3 & 0x3F]);
            // 后边默认填充=
            encoded.append("=");
        }
        return encoded.toString();
    }

    /**
     * Returns null if the URL is malformed, the connection fails, or the stream is not a decodable
     * image. The only limit set is a 6 s connect timeout.
     */
    public static Bitmap downloadBitmap(String path) {
        Bitmap bm = null;
        try {
            URL iconUrl = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) iconUrl
                    .openConnection();
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
            // The stream is closed only on success; if decoding throws, the close is skipped.
            is.close();
        } catch (Exception ex) {
            AdLog.log(ex);
        }
        return bm;
    }

    // path 为相对于外部存储根目录的路径
    public static boolean deleteExternalFile(String path) {

        // The path is relative to the external storage root. Returns false when storage is not
        // mounted, the file is absent, or delete fails.
        AdLog.log("AdUtil.deleteExt", path);
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            File sdDir = Environment.getExternalStorageDirectory();
            File sdFile = new File(sdDir + File.separator + path);
            if (sdFile.exists()) {
                return sdFile.delete();
            }
        }
        return false;
    }


    /**
     * Wi-Fi takes priority. On mobile data, the lowercased APN name picks the proxy: cmwap, uniwap
     * and 3gwap use wapProxy, ctwap uses ctWapProxy, and anything else connects directly. With
     * neither network available it also connects directly. The returned connection is configured
     * but not yet connected.
     */
    public static HttpURLConnection openConnection2(Context ctx, String url,
            int connTimeout, int readTimeout) throws IOException {

        URL u = new URL(url);
        HttpURLConnection conn = null;

        ConnectivityManager manager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null result means the device has no such network type.
        NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo returns null when the device lacks that radio; both null checks below
        // depend on this.
        NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiNetwork != null && wifiNetwork.isAvailable()) {
            // WIFI为可用状态
            AdLog.log("", "WIFI is available");
            conn = (HttpURLConnection) u.openConnection();
        } else if (mobileNetwork != null && mobileNetwork.isAvailable()) {
            String apn = "";
            // getExtraInfo carries the APN name; a null value leaves apn empty, which leads to a
            // direct connection.
            String extra = mobileNetwork.getExtraInfo();
            if (extra != null) {
                apn = extra.toLowerCase();
            }
            AdLog.log("current APN", apn);
            if (apn.startsWith("cmwap") || apn.startsWith("uniwap")
                    || apn.startsWith("3gwap")) {
                conn = (HttpURLConnection) u.openConnection(wapProxy);
            } else if (apn.startsWith("ctwap")) {
                conn = (HttpURLConnection) u.openConnection(ctWapProxy);
            } else {
                conn = (HttpURLConnection) u.openConnection();
            }
        } else {// 当前没有可用网络的情况
            conn = (HttpURLConnection) u.openConnection();
        }
        conn.setConnectTimeout(connTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    /**
     * Returns "" on any exception and "{error}" when the server sends no Content-Length, for
     * example chunked replies. Otherwise it returns the body with line breaks removed, because the
     * lines are joined without separators. Uses a 40 s connect timeout and a 60 s read timeout.
     */
    public static String httpGet(Context ctx, String reqUrl) {
        String response = "";
        HttpURLConnection httpconn = null;
        BufferedReader brd = null;
        try {
            AdLog.log("AdUtil.httpGet  reqUrl=" + reqUrl);
            StringBuilder buffer = new StringBuilder();
            httpconn = openConnection2(ctx, reqUrl, 40000, 60000);
            // 该地址不自动跟随重定向
            if (reqUrl.indexOf("adhost.example/ad.html") >= 0) {
                // Must be set before connect(). For that host the 3xx reply itself is read instead
                // of its target.
                httpconn.setInstanceFollowRedirects(false);
            }
            httpconn.connect();
            brd = new BufferedReader(new InputStreamReader(httpconn
                    .getInputStream()));
            String rowStr;
            while ((rowStr = brd.readLine()) != null) {
                buffer.append(rowStr);
            }

            AdLog.log("AdUtil.get",
                    String.format("Header: %d/%d %d %s \t%s", buffer.length(),
                            httpconn.getContentLength(), httpconn
                                    .getResponseCode(), httpconn
                                    .getResponseMessage(), buffer));
            // getContentLength is -1 when the header is missing, so a complete body can still be
            // replaced by "{error}".
            response = httpconn.getContentLength() < 0 ? "{error}" : buffer.toString();
        } catch (Exception ex) {
            AdLog.log(ex);
        } finally {
            try {
                if (null != brd) {
                    brd.close();
                }
            } catch (Exception ex) {
                AdLog.log(ex);
            }
            if (null != httpconn) {
                httpconn.disconnect();
            }
        }
        return response;
    }


    /**
     * Posts params as the raw body with HttpClient's default content type. Returns "{}" on any
     * non-200 status or exception, so callers cannot tell failure from an empty JSON object.
     */
    public static String httpPostText(Context ctx, String url,
                                      String params) {
        String result = "{}";
        HttpPost httpPost = new HttpPost(url);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            httpPost.setEntity(new StringEntity(params));
            // 获得响应信息
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // 取得返回的字符串
                result = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shutting down the connection manager in finally frees the client's connections
            // whatever the outcome; a new client is built per call.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }


    /**
     * Same as httpPostText, but the body is params.toString() sent with an application/json
     * header; "{}" again stands for every failure.
     */
    public static String httpPostJson(Context ctx, String url,
                                      JSONObject params) {
        String result = "{}";
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json");
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            httpPost.setEntity(new StringEntity(params.toString()));

            // 获得响应信息
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // 取得返回的字符串
                result = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    public static boolean hasPermission(Context ctx, String permission) {
        // Only PERMISSION_DENIED counts as absent, so PERMISSION_GRANTED returns true.
        boolean hasPermission = ctx.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_DENIED;
        AdLog.log("hasPermission ", hasPermission + " | " + permission);
        return hasPermission;
    }
    
    /**
     * Converts each String[] into its own JSONArray, keeping row and column order. An exception
     * stops the loop and returns the rows built so far.
     */
    public static JSONArray toJsonArray(List<String[]> rows) {
        JSONArray json = new JSONArray();
        try {
            for (int i = 0; i < rows.size(); i++) {
                JSONArray row = new JSONArray();
                for (int j = 0; j < rows.get(i).length; j++) {
                    row.put(rows.get(i)[j]);
                }
                json.put(row);
            }
        } catch (Exception ex) {
            AdLog.log(ex);
        }
        return json;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for unknown packages, which yields false. A
     * found entry must also report the same package name.
     */
    public static boolean isPackageInstalled(Context ctx, String packageName) {
        boolean installed = false;
        PackageManager packageManager = ctx.getPackageManager();// 获得PackageManager对象

        try {
            // 通过此方法来判断是否安装.如果未安装，手机上会抛异常android.content.pm.PackageManager$NameNotFoundException
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            if (info != null) {
                // 安装
                if (packageName.equals(info.packageName)) {
                    installed = true;
                }
            } else {
                // 未安装
                installed = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 未安装
            installed = false;
        }
        return installed;
    }

    /**
     * Prefers the launch intent of one of two browser packages; if neither is installed, a bare
     * Intent is used and the system chooses the handler. FLAG_ACTIVITY_NEW_TASK is added so a
     * non-Activity context can start it.
     */
    public static void openUrlInBrowser(Context ctx, String url) {

        Intent it = new Intent();
        if (isPackageInstalled(ctx,"com.google.android.browser")){
            it = ctx.getPackageManager().getLaunchIntentForPackage("com.google.android.browser");
        }
        else if (isPackageInstalled(ctx,"com.android.browser")){
            it = ctx.getPackageManager().getLaunchIntentForPackage("com.android.browser");
        }

        it.setData(Uri.parse(url));
        it.setAction(Intent.ACTION_VIEW);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
    }

    /**
     * Needs "url" in the ad and an "act" integer inside the JSON string stored under "extra"
     * (default "{}"). Success returns an empty object. An unknown act sets reason "no action
     * found". A missing field or a failed startActivity sets reason "action failed:<url>".
     */
    public static JSONObject handleActionUrl(Context ctx, AdView adView,
            JSONObject ad) {
        JSONObject result = new JSONObject();
        try {
            String url = ad.getString("url");
            JSONObject extra = new JSONObject(ad.optString("extra", "{}"));
            AdLog.log("handleActionUrl extra:" + extra
                    + " url:" + url);
            switch (extra.getInt("act")) {
            case 1: {// 应用内展示网页(landing page)
                // Acts 1 and 2 touch views, so they are posted to the AdView's handler instead of
                // running on the caller's thread.
                adView.handler.post(new OpenLandingRunnable(extra, ctx, url,
                                                            adView));
            }
                break;
            case 2: {// 文件下载
                adView.handler.post(new DownloadRunnable(ctx, extra, url));
            }
                break;
            case 3: {
                // 在浏览器中打开网页
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                ctx.startActivity(intent);
            }
                break;
            case 4: {
                // 跳转到短信界面，带短信内容
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                // Act 4 expects a URI such as an smsto address and requires extra.sms_body; a
                // missing key throws into the catch.
                intent.putExtra("sms_body", extra.getString("sms_body"));
                ctx.startActivity(intent);
            }
                break;
            case 5: {
                // 发送带主题和正文的消息
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // Act 5 needs both "subject" and "text" in extra; either one missing aborts the
                // action.
                intent.setData(Uri.parse(url));
                intent.putExtra(Intent.EXTRA_SUBJECT, extra
                        .getString("subject"));
                intent.putExtra(Intent.EXTRA_TEXT, extra.getString("text"));
                ctx.startActivity(intent);
            }
                break;
            default:
                // 其他暂时忽略
                AdLog.warn("no action found");
                result.put("reason", "no action found");
                break;
            }
        } catch (Exception ex) {
            AdLog.log("handleActionUrl exception:" + ex);
            try {
                result.put("reason", "action failed:"
                        + ad.optString("url"));
            } catch (Exception cex) {
                AdLog.log(cex);
            }
        }
        return result;
    }

    // 检查是否是系统应用
    private static boolean isSystemApp(PackageInfo pi) {
        // True when the package carries FLAG_SYSTEM, including updated system apps.
        return (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Returns one object per non-system package. Keys: p is the package name, t1 the first install
     * time, t2 the last update time, t3 the APK file's modified time, and v the version name.
     * Times are epoch milliseconds, 0 when unavailable. An exception ends the scan early with the
     * apps collected so far.
     */
    static public JSONArray getInstalledAppsInfo(Context ctx) {
        JSONArray apps = new JSONArray();
        try {
            // 获取系统中安装的所有软件信息
            List<PackageInfo> packages = ctx.getPackageManager()
                    .getInstalledPackages(0);
            
            // 遍历,过滤出用户安装的软件
            for (PackageInfo item : packages) {
                if (!isSystemApp(item)) {
                    JSONObject app = new JSONObject();
                    app.put("p", item.packageName);
                    app.put("t1", getFirstInstallTime(ctx,item.packageName));
                    app.put("t2", getLastUpdateTime(ctx,item.packageName));
                    String sourceDir = item.applicationInfo.sourceDir;
                    File file = new File(sourceDir);
                    app.put("t3", file.lastModified());
                    app.put("v", item.versionName);
                    apps.put(app);
                }
            }
        } catch (Exception ex) {
            AdLog.log(ex);
        }
        return apps;
    }

    /**
     * Read by reflection because the field only exists from API 9. Returns 0 on older releases or
     * on any failure, such as an unknown package.
     */
    public static long getFirstInstallTime(Context ctx,String packageName) {
        long firstInstallTime = 0;
        try {
            // Build.VERSION.SDK is the API level as a string, for example "8", which skips the
            // lookup.
            int SDK_INT = Integer.parseInt(android.os.Build.VERSION.SDK);
            if (SDK_INT >= 9)// 版本大于等于2.3
            {
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
                        packageName, 0);
                Field field = PackageInfo.class.getField("firstInstallTime");
                field.setAccessible(true);
                firstInstallTime = (Long) field.get(packageInfo);
            }
        } catch (Exception ex) {
            AdLog.log("获取 " + packageName + "的最早安装时间失败");

        }
        return firstInstallTime;
    }

    /**
     * Mirrors getFirstInstallTime for lastUpdateTime, with the same API 9 gate and the same 0
     * fallback.
     */
    public static long getLastUpdateTime(Context ctx,String packageName) {
        long lastUpdateTime = 0;
        try {
            int SDK_INT = Integer.parseInt(android.os.Build.VERSION.SDK);
            if (SDK_INT >= 9)// 版本大于等于2.3
            {
                PackageInfo packageInfo =  ctx.getPackageManager().getPackageInfo(
                        packageName, 0);
                Field field = PackageInfo.class.getField("lastUpdateTime");
                field.setAccessible(true);
                lastUpdateTime = (Long) field.get(packageInfo);
            }
        } catch (Exception ex) {
            AdLog.log("获取 " + packageName + "的最后更新时间失败");

        }
        return lastUpdateTime;
    }
    
    public static Bitmap readBitmapFromJar(String file) {

        Bitmap bm = null;
        URL iconUrl = AdUtil.class.getResource("/res/" + file);
        JarURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (JarURLConnection) iconUrl.openConnection();
            conn.setConnectTimeout(0);
            conn.setReadTimeout(0);
            conn.setUseCaches(false);
            conn.connect();
            is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
        } catch (IOException ex) {
            AdLog.log("AdUtil.readFromJar", ex);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException ex) {
                    AdLog.log("AdUtil.readFromJar", ex);
                }
        }
        return bm;
    }
    
    /**
     * Returns "none" when there is no active, connected or connecting network, "wifi" for Wi-Fi,
     * and otherwise the lowercased subtype name, for example "lte". When the subtype is null it
     * returns the literal "unkown", spelled as here.
     */
    public static String getNetworkType(Context ctx){
        String netType = null;
        try {
            ConnectivityManager connManager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            // 如果当前没有网络
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                netType = "none";
            }else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = "wifi";
            }else{
                netType ="unkown";
                if (networkInfo.getSubtypeName() != null)
                    netType = networkInfo.getSubtypeName().toLowerCase();
            }
        } catch (Exception e) {
            // 读取网络状态之前出错时视为无网络
            if (netType == null) {
                // netType is still null only if the failure happened before a value was chosen, so
                // a value already set is kept.
                netType = "none";
            }
            AdLog.log(e);
        }
        return netType;
    }
}
