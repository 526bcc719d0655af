package com.mobclick.android;

import org.json.JSONObject;

/**
 * Stand-in for the outside SDK's online-config callback; the stand-in agent never calls it.
 */
public interface UmengOnlineConfigureListener {
	void onDataReceived(JSONObject data);
}
