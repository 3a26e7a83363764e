package com.obdabex.sdk.core;

import org.json.JSONObject;

/**
 * Hears what happens to an AdView's ad: "onClick" with the ad when it is tapped, "onEvent" with
 * {"lpClose": true} when its landing page is closed.
 */
public interface AdEventListener {

    void onAdEvent(String event, JSONObject data);
}
