package com.obdabex.sdk.core.ads;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under the tag "AdSDK". log joins its parts with
 * spaces; an exception among them also gets its stack trace.
 */
public final class AdLog {

    static final String TAG = "AdSDK";

    public static void log(Object... parts) {
        StringBuilder b = new StringBuilder();
        Throwable error = null;
        for (Object part : parts) {
            if (part instanceof Throwable) {
                error = (Throwable) part;
            }
            b.append(part).append(' ');
        }
        Log.d(TAG, b.toString().trim(), error);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
