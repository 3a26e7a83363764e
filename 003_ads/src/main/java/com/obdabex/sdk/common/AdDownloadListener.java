/*
 * The constructor keeps only the context. onDownloadStart builds one request per download from the
 * URL, the MIME type and a guessed file name, then enqueues it through the context's download
 * service.
 */
package com.obdabex.sdk.common;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.obdabex.sdk.core.ads.AdLog;

import org.json.JSONObject;

/**
 * Hands a file that an ad's WebView meets to Android's DownloadManager: saved in the public
 * Downloads folder under the name URLUtil guesses, shown in a notification.
 */
public class AdDownloadListener implements DownloadListener {

    public AdDownloadListener(Context ctx, JSONObject extra) {
        super();
        this.context = ctx;
    }

    final Context context;

    @Override
    public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength) {
        // URLUtil takes the name from the Content-Disposition header, the URL's last segment or
        // the MIME type; a test expects game.apk from a URL ending in files/game.apk.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        AdLog.log("AdDownloadListener.start", url, fileName);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        request.setTitle(fileName);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // VISIBLE_NOTIFY_COMPLETED keeps the notification up while the download runs and after it
        // ends.
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(request);
    }
}
