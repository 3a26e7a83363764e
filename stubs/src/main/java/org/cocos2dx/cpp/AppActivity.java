package org.cocos2dx.cpp;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x game's activity, which the game brings: a plain Activity that
 * 001_sdk's splash screen can start.
 */
public class AppActivity extends Activity {
}
