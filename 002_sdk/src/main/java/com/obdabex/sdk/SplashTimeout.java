package com.obdabex.sdk;

/** Starts the Unity player 5 s after the splash screen came up, unless the user is on a tapped ad. */
final class SplashTimeout implements Runnable {

	SplashTimeout(SplashActivity activity) {
		super();
		this.activity = activity;
	}

	final SplashActivity activity;

	@Override
	public void run() {
		if (activity.active && !activity.launched) {
			activity.launchUnityPlayer();
		}
	}
}
