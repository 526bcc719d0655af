/*
 * Shows the setting_about layout and tells MobclickAgent each time the screen resumes or pauses,
 * so that library learns when the screen is in view.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.os.Bundle;

import com.mobclick.android.MobclickAgent;

public class SettingAbout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
