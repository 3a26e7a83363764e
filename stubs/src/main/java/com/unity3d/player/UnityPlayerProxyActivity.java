package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity player's activity, which the game brings: a plain Activity that
 * 002_sdk's splash screen can start.
 */
public class UnityPlayerProxyActivity extends Activity {
}
