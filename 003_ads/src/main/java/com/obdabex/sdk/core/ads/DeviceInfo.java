/*
 * Reads the screen's display metrics from the given context's resources.
 */
package com.obdabex.sdk.core.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/** Facts of the device's screen. */
final class DeviceInfo {

    static DisplayMetrics getDisplayMetrics(Context ctx) {
        return ctx.getResources().getDisplayMetrics();
    }
}
