package com.obdabex.sdk.util;

import com.obdabex.sdk.core.ads.AdLog;

/** The splash screens' log; it writes to the SDK's AdLog. */
public final class Logger {

    public static void log(String msg) {
        AdLog.log(msg);
    }

    public static void logException(Exception e) {
        AdLog.log(e);
    }
}
