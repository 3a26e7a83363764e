/*
 * Shows a full-screen ad view as a splash screen, then opens the cocos2d-x AppActivity by
 * reflection. onCreate preloads ads, attaches a listener and posts a LaunchTask five seconds
 * later. openMainActivity starts the target with a fade and finishes this activity.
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

	boolean launched = false;
	boolean ready = true;

	/**
	 * A missing target class or a failed start is only logged, so launched stays false and this
	 * activity stays open.
	 */
	final void openMainActivity() {
		try {
			Class<?> cls = Class.forName("org.cocos2dx.cpp.AppActivity");
			startActivity(new Intent(this, cls));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			Logger.log("start SplashActivity");
			finish();
			launched = true;
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Handler handler = new Handler();
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 预加载广告集合
		AdView.preLoad(this, "fc2f3526");
		AdView adView = new AdView(this, AdSize.Initial, "2");
		setContentView(adView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		adView.setListener(new AdViewListener(this));
		// The delay is 5000 ms, so LaunchTask runs five seconds after creation.
		handler.postDelayed(new LaunchTask(this), 5000L);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flag is set here even if openMainActivity never succeeded.
		launched = true;
	}
}
