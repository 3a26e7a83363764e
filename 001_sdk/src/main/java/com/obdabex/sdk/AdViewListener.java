package com.obdabex.sdk;

import com.obdabex.sdk.core.AdEventListener;
import org.json.JSONObject;

/**
 * A tapped ad keeps the splash screen up: LaunchTask then starts nothing. Closing the ad's
 * landing page starts the game.
 */
final class AdViewListener implements AdEventListener {

	AdViewListener(SplashActivity activity) {
		super();
		this.activity = activity;
	}

	final SplashActivity activity;

	@Override
	public void onAdEvent(String event, JSONObject data) {
		if ("onClick".equals(event)) {
			activity.ready = false;
		} else if (data.optBoolean("lpClose") && !activity.launched) {
			activity.openMainActivity();
		}
	}
}
