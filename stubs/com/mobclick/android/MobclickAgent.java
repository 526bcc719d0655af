package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside analytics, online-config and update SDK, which is not rebuilt here.
 * Only the members the app calls: events are written to the log, nothing is sent, no update is
 * offered, and no online parameter exists ("" tells the callers to keep their defaults).
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String event) {
		Log.d(TAG, "event " + event);
	}

	public static void onEvent(Context context, String event, String label) {
		Log.d(TAG, "event " + event + " " + label);
	}

	public static void onError(Context context) {
	}

	public static void update(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}

	public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
	}
}
