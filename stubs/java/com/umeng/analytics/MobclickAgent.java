/*
 * Stand-in for Umeng analytics (the served releases lack updateOnlineConfig and would send to
 * Umeng's servers): each call only logs itself with the tag "MobclickAgent".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "updateOnlineConfig()");
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume()");
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause()");
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		Log.i(TAG, "onEvent(" + eventId + ", " + map + ")");
	}

	public static void reportError(Context context, String error) {
		Log.i(TAG, "reportError(" + error + ")");
	}

	public static void onKillProcess(Context context) {
		Log.i(TAG, "onKillProcess()");
	}
}
