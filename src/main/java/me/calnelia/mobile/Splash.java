/*
 * Shows the splash layout for 1.5 seconds, then picks the next screen from the saved setting and
 * closes itself. Meanwhile it starts error reporting, the update check, alerts for feedback
 * replies and the online config fetch.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

import me.calnelia.mobile.model.Setting;

/**
 * 启动器
 */
public class Splash extends Activity {

	private static final int SPLASH_OVER = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// The handler is created in onCreate on the main thread, so the delayed message and the
		// screen switch run there.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// nothing opens once the user has left the splash
				if (msg.what == SPLASH_OVER && !isFinishing()) {
					Setting setting = ((MyApp) getApplication()).getSetting();
					// An unfinished guide takes priority. After that, an empty phone number leads
					// to phone binding and any other number goes to Main.
					if (!setting.isFinishGuide()) {
						Intent intent = new Intent(Splash.this,
								NoviceGuide.class);
						startActivity(intent);
					} else if(!setting.getPhoneNumber().equals("")){
						Intent intent = new Intent(Splash.this, Main.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(Splash.this, BindCellphone.class);
						startActivity(intent);
					}
					
					// Finishing takes the splash off the back stack, so Back from the next screen
					// does not return here.
					Splash.this.finish();
				}
			}
		}.sendEmptyMessageDelayed(SPLASH_OVER, 1500);

		// 自动升级
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		UMFeedbackService.enableNewReplyNotification(
				this,NotificationType.AlertDialog);
		
		
		//在线参数配置
		MobclickAgent.updateOnlineConfig(this);
		
	}
}
