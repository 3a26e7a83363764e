/*
 * Shows a fullscreen ad view as a splash screen, then starts the Unity player activity. onCreate
 * preloads ads, makes the AdView the whole content, and hands this activity to a SplashAdListener
 * and to a SplashTimeout posted five seconds later.
 */
package com.obdabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import com.obdabex.sdk.core.AdSize;
import com.obdabex.sdk.core.AdView;
import com.obdabex.sdk.util.Logger;

public class SplashActivity extends Activity {

	/**
	 * Set to true after a successful hand-over or when the activity is destroyed.
	 */
	boolean launched = false;
	boolean active = true;

	// Hands over to the Unity player activity and closes the splash screen
	final void launchUnityPlayer() {
		try {
			// Loading the class by name means a missing Unity player class throws here, and the
			// exception is logged instead of launching.
			Class<?> ppCls = Class
					.forName("com.unity3d.player.UnityPlayerProxyActivity");
			Intent intent = new Intent(this, ppCls);
			startActivity(intent);
			this.overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			Logger.log("start SplashActivity");
			finish();
			// Reached only if nothing above threw, so a failed launch leaves the flag false.
			launched = true;
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Handler handler = new Handler();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		AdView.preLoad(this, "fc2f3361");
		// 开屏的banner在代码中设置
		AdView bannerAdView = new AdView(this, AdSize.Initial, "2");

		setContentView(bannerAdView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		bannerAdView.setListener(new SplashAdListener(this));
		// 5000L is in milliseconds, giving five seconds.
		handler.postDelayed(new SplashTimeout(this), 5000L);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		launched = true;
	}

}
