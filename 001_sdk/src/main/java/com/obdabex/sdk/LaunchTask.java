package com.obdabex.sdk;

/** Starts the game 5 s after the splash screen came up, unless the user is on a tapped ad. */
final class LaunchTask implements Runnable {

	LaunchTask(SplashActivity activity) {
		super();
		this.activity = activity;
	}

	final SplashActivity activity;

	@Override
	public void run() {
		if (activity.ready && !activity.launched) {
			activity.openMainActivity();
		}
	}
}
