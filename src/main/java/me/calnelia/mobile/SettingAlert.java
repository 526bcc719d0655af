/*
 * Lets the user pick how message alerts are signalled: sound, sound and vibrate, vibrate only, or
 * none. The current choice arrives in the "type" extra and is shown checked. A choice is written
 * at once to the application's shared Setting, and the screen closes without setting a result.
 * SettingManage relies on that, re-reading Setting whenever it regains focus from this screen.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.mobclick.android.MobclickAgent;

import me.calnelia.mobile.model.Setting;

public class SettingAlert extends Activity {

	/**
	 * Lists the four radios that setCheckItem treats as one exclusive group.
	 */
	private int[] mIds = { R.id.radioSound, R.id.radioSoundVibrate,
			R.id.radioVibrate, R.id.radioNone };

	/**
	 * Starts at -1 so the first setCheckItem call never takes the early return.
	 */
	private int mCurRadio = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_msg_alert);

		initBinds();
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

	private void initBinds() {
		// The radio, its label and its row share one listener, so tapping anywhere on a row saves
		// that option and closes.
		View.OnClickListener cl0 = new View.OnClickListener() {
			public void onClick(View v) {
				setCheckItem(R.id.radioSound);
				setAlertType(Setting.MSG_ALERT_TYPE_SOUND);
				finish();
			}
		};
		findViewById(R.id.radioSound).setOnClickListener(cl0);
		findViewById(R.id.textSound).setOnClickListener(cl0);
		findViewById(R.id.layoutSound).setOnClickListener(cl0);

		View.OnClickListener cl1 = new View.OnClickListener() {
			public void onClick(View v) {
				setCheckItem(R.id.radioSoundVibrate);
				setAlertType(Setting.MSG_ALERT_TYPE_SOUND_VIBRATE);
				finish();
			}
		};
		findViewById(R.id.radioSoundVibrate).setOnClickListener(cl1);
		findViewById(R.id.textSoundVibrate).setOnClickListener(cl1);
		findViewById(R.id.layoutSoundVibrate).setOnClickListener(cl1);

		View.OnClickListener cl2 = new View.OnClickListener() {
			public void onClick(View v) {
				setCheckItem(R.id.radioVibrate);
				setAlertType(Setting.MSG_ALERT_TYPE_VIBRATE);
				finish();
			}
		};
		findViewById(R.id.radioVibrate).setOnClickListener(cl2);
		findViewById(R.id.textVibrate).setOnClickListener(cl2);
		findViewById(R.id.layoutVibrate).setOnClickListener(cl2);

		View.OnClickListener cl3 = new View.OnClickListener() {
			public void onClick(View v) {
				setCheckItem(R.id.radioNone);
				setAlertType(Setting.MSG_ALERT_TYPE_NONE);
				finish();
			}
		};
		findViewById(R.id.radioNone).setOnClickListener(cl3);
		findViewById(R.id.textNone).setOnClickListener(cl3);
		findViewById(R.id.layoutNone).setOnClickListener(cl3);

		findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		// Without a "type" extra, sound and vibrate is preselected; an unknown code leaves nothing
		// checked.
		switch (getIntent().getIntExtra("type", Setting.MSG_ALERT_TYPE_SOUND_VIBRATE)) {
		case Setting.MSG_ALERT_TYPE_NONE:
			setCheckItem(R.id.radioNone);
			break;
		case Setting.MSG_ALERT_TYPE_SOUND:
			setCheckItem(R.id.radioSound);
			break;
		case Setting.MSG_ALERT_TYPE_SOUND_VIBRATE:
			setCheckItem(R.id.radioSoundVibrate);
			break;
		case Setting.MSG_ALERT_TYPE_VIBRATE:
			setCheckItem(R.id.radioVibrate);
			break;
		default:
			break;
		}
	}

	private void setAlertType(int type) {
		((MyApp) getApplication()).getSetting().setAlertType(type);
	}

	/**
	 * Keeps exclusivity by hand: every radio in mIds is unchecked, then the chosen one is checked.
	 * Asking for the already checked one does nothing.
	 */
	private void setCheckItem(int itemId) {
		if (itemId == mCurRadio)
			return;
		mCurRadio = itemId;
		for (int i = 0; i < mIds.length; i++) {
			((RadioButton) findViewById(mIds[i])).setChecked(false);
		}

		((RadioButton) findViewById(mCurRadio)).setChecked(true);

	}

}
