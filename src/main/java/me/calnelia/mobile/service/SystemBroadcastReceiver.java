/*
 * Starts NoteService for any broadcast it receives, logging the action; the action is not compared
 * with SYS_BOOT, and repeated starts still yield one worker thread because of NoteService's
 * started guard.
 */
package me.calnelia.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.calnelia.mobile.util.Log;

public class SystemBroadcastReceiver extends BroadcastReceiver {

	private static final String SYS_BOOT = "android.intent.action.BOOT_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("receive a broadcast :" + intent.getAction());
		// 启动后台服务
		Intent service = new Intent(context, NoteService.class);
		context.startService(service);
	}

}
