/*
 * Runs a background polling loop on its own thread that, while a user id is set, asks the server
 * for push items and turns each listed activity id into a sync followed by a notification. The
 * loop interval and the online-config refresh interval start at defaults. Online parameters may
 * override them in init, and the online-config listener may change them later. Sound, vibration
 * and a status-bar notification follow the user's alert setting, and the shared notification id
 * lets clearNotification remove it and reset the count.
 */
package me.calnelia.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengOnlineConfigureListener;

import java.util.List;

import me.calnelia.mobile.Main;
import me.calnelia.mobile.MyApp;
import me.calnelia.mobile.R;
import me.calnelia.mobile.model.ActivityManager;
import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.protocol.Protocol;
import me.calnelia.mobile.util.Log;
import me.calnelia.mobile.util.Util;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteService extends Service {
	/**
	 * One id for every post, so each new notification replaces the previous one instead of
	 * stacking.
	 */
	private static final int NOTIFICATION_ID = 77585769;

	private static Thread mThread = null;
	/**
	 * Milliseconds between loop passes, handed to postDelayed; static, so the task and the
	 * online-config listener share it.
	 */
	private static int mSleepTime = 1000;
	private static int mUpdateParmTime = 3000;
	/**
	 * Milliseconds accumulated since the last online-config refresh.
	 */
	private static int updateParmCnt = 0;

	/**
	 * Static guard, so only one worker thread is started per process however often onStart is
	 * called.
	 */
	private static boolean started = false;
	/**
	 * Shown in the notification text; grows by one per notification until clearNotification resets
	 * it.
	 */
	private int mNotificationCnt = 0;

	// 后台更新任务
	private Runnable task = new Runnable() {
		MyApp mMyApp = null;
		Protocol mProtocol = null;
		Setting mSetting = null;
		Handler mHandler;

		// 更新
		public void run() {

			if (mMyApp == null) {
				init();
			}
			// 更新参数
			updateParmCnt += mSleepTime;
			// With the defaults 1000 and 3000 the counter reads 1000, 2000, 3000, then 4000, which
			// exceeds 3000, so the refresh happens every fourth pass, about every four seconds.
			if (updateParmCnt > mUpdateParmTime) {
				updateParmCnt = 0;
				MobclickAgent.updateOnlineConfig(NoteService.this);
			}

			// Polling is skipped while the stored user id is empty, but the loop still reschedules
			// itself.
			if (!mSetting.getUserId().equals("")) {
				executePush();
			}

			// 再次调度
			mHandler.postDelayed(this, mSleepTime);
		}

		// Runs on the worker thread during the first pass; since Looper.loop() blocks there, later
		// passes of run arrive through mHandler on this same thread.
		private void init() {
			mMyApp = (MyApp) NoteService.this.getApplicationContext();
			// 让getservice一开始就不为空
			mMyApp.setService(NoteService.this);

			mProtocol = mMyApp.getProtocol();
			mSetting = mMyApp.getSetting();
			try {
				String paramValue = MobclickAgent.getConfigParams(
						NoteService.this, "SleepTime");
				// An empty string keeps the default; a non-numeric value throws, is caught, and
				// leaves any value already parsed in place.
				if (!paramValue.equals(""))
					mSleepTime = Integer.valueOf(paramValue);
				paramValue = MobclickAgent.getConfigParams(NoteService.this,
						"UpdateParmTime");
				if (!paramValue.equals(""))
					mUpdateParmTime = Integer.valueOf(paramValue);
			} catch (Exception e) {
				e.printStackTrace();
			}

			addUmengConfigChangeListener();

			Log.v("before service loop");
			// The worker thread has no looper of its own, so one must be prepared before new
			// Handler() can bind to it.
			Looper.prepare();
			mHandler = new Handler();
			mHandler.postDelayed(this, mSleepTime);
			Looper.loop();
		}

		// Each returned pair's name picks the handler and its value is a JSON array string;
		// unknown names are ignored and a null result skips the pass.
		private void executePush() {
			List<NameValuePair> results = mProtocol.getPush(Util
					.getVersion(mMyApp), mSetting.getUserId(), mSetting
					.getUserPwd());

			if (results == null) {
				return;
			}

			for (NameValuePair result : results) {
				String key = result.getName();
				String value = result.getValue();
				if (key.equals("invite")) {
					dispatchInvite(value);
				} else if (key.equals("apply")) {
					dispatchApply(value);
				} else if (key.equals("join")) {
					dispatchJoin(value);
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Only the first start in the process spawns the worker thread; the Intent is not read.
	 */
	@Override
	public void onStart(Intent startIntent, int startId) {
		// 确保只执行一次
		if (!started) {
			started = true;
			Log.v("start background service");
			mThread = new Thread(task);
			mThread.start();
		}
	}

	/*
	 * 处理推送的消息
	 */
	private void dispatchInvite(String json) {
		// A parse error on any element ends the loop, so later elements of the same array are not
		// synced; the apply and join handlers behave the same way.
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String activityId = obj.getString("activityId");

				activitySyncAndNotify(activityId);
			}
		} catch (JSONException e) {
			Log.v("error when encode json from string:" + json);
			e.printStackTrace();
		}
	}

	private void dispatchApply(String json) {
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String activityId = obj.getString("activityId");

				activitySyncAndNotify(activityId);
			}
		} catch (JSONException e) {
			Log.v("error when encode json from string:" + json);
			e.printStackTrace();
		}

	}

	private void dispatchJoin(String json) {
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String activityId = obj.getString("activityId");

				activitySyncAndNotify(activityId);
			}
		} catch (JSONException e) {
			Log.v("error when encode json from string:" + json);
			e.printStackTrace();
		}
	}

	/**
	 * Alerts first, then posts; the text uses the pre-incremented count, so the third call since
	 * the last clear shows 3.
	 */
	private void notification() {
		// 通知

		Boolean needRing = false;
		Boolean needVibrate = false;
		MyApp myApp = (MyApp) getApplicationContext();
		Setting setting = myApp.getSetting();
		// check if to ring or vibrate
		int alertType = setting.getAlertType();
		// Other values leave both false, so there is no sound or vibration, but the
		// notification is still posted.
		switch (alertType) {
		case Setting.MSG_ALERT_TYPE_SOUND:
			needRing = true;
			needVibrate = false;
			break;
		case Setting.MSG_ALERT_TYPE_VIBRATE:
			needRing = false;
			needVibrate = true;
			break;
		case Setting.MSG_ALERT_TYPE_SOUND_VIBRATE:
			needRing = true;
			needVibrate = true;
			break;
		case Setting.MSG_ALERT_TYPE_NONE:
			needRing = false;
			needVibrate = false;
			break;
		}

		if (needRing) {
			Util.PlayAlarmRing(NoteService.this);
		}
		if (needVibrate) {
			Util.Vibrate(300, NoteService.this);
		}

		// in the notifications bar of the phone
		// 最后一个参数为显示的时间
		Notification notification = new Notification(R.drawable.icon, "消息提醒",
				System.currentTimeMillis()); // 创建一个
		// Tapping removes the notification, but the counter only resets through clearNotification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// 不再桌面新加一个图标，而是直接跳转至应用
		Intent intent = new Intent(NoteService.this, Main.class);

		// If Main is already in the task, the activities above it are closed and it comes to the
		// front rather than a new copy stacking.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_UPDATE_CURRENT keeps one pending intent for this request code and updates it in
		// place.
		PendingIntent pi = PendingIntent.getActivity(this, NOTIFICATION_ID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(NoteService.this, "消息提醒", "友聚有"
				+ (++mNotificationCnt) + "条新消息", pi);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID/* ID可以随意 */, notification);
	}

	/**
	 * Resets the count and removes the posted notification, so the next notification starts again
	 * at 1.
	 */
	public void clearNotification() {
		mNotificationCnt = 0;

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	private void incActivityNews(String activityId) {
		ActivityManager activityManager = ((MyApp) getApplicationContext())
				.getActivityManager();
		activityManager.addActivityNews(activityId);
	}

	/**
	 * Sync reports back through the listener; news is recorded and the notification posted only
	 * when sync succeeds, so a failed sync raises no alert.
	 */
	private void activitySyncAndNotify(String activityId) {
		// 在这里对活动进行同步，并通知
		// 1.同步活动
		ActivityManager activityManager = ((MyApp) getApplicationContext())
				.getActivityManager();
		activityManager.syncActivity(activityId,
				new ActivityManager.OnSyncActivityListener() {
					@Override
					public void onActivitySynced(String activityId,
							boolean syncSuccessed) {
						// 2.通知
						if (syncSuccessed) {
							incActivityNews(activityId);
							notification();
						}
					}
				});
	}

	private void addUmengConfigChangeListener() {
		// 在线参数更改后，更新任务间隔
		MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {

			@Override
			public void onDataReceived(JSONObject data) {
				try {
					// Keys are read independently, so a bad UpdateParmTime still keeps a SleepTime
					// already applied; new values take effect at the next postDelayed or counter
					// check.
					if (data.has("SleepTime")) {
						mSleepTime = data.getInt("SleepTime");
					}
					if (data.has("UpdateParmTime")) {
						mUpdateParmTime = data.getInt("UpdateParmTime");
					}
				} catch (Exception e) {
					Log.v("parse youmeng parm error when encode json from string:"
							+ data.toString());
					e.printStackTrace();
				}
			}
		});
	}

}
