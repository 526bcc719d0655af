/*
 * Holds the app-wide Setting, ActivityManager and Protocol, each created on its first get and
 * reused afterwards. It also keeps the NoteService most recently registered through setService.
 * Activities reach these through the application context.
 */
package me.calnelia.mobile;

import android.app.Application;

import me.calnelia.mobile.model.ActivityManager;
import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.protocol.Protocol;
import me.calnelia.mobile.service.NoteService;

public class MyApp extends Application {

	private Setting mSetting = null;
	private ActivityManager mActivityManager = null;
	private Protocol mProtocol = null;
	private NoteService mService;

	public Setting getSetting() {
		if (mSetting == null)
			mSetting = new Setting(this);
		return mSetting;
	}

	public ActivityManager getActivityManager() {
		if (mActivityManager == null)
			mActivityManager = new ActivityManager(this);
		return mActivityManager;
	}

	public Protocol getProtocol() {
		if (mProtocol == null)
			mProtocol = new Protocol(this);
		return mProtocol;
	}

	/**
	 * Stores whatever is passed, including null; getService returns it unchanged.
	 */
	public void setService(NoteService service) {
		mService = service;
	}

	public NoteService getService() {
		return mService;
	}
}
