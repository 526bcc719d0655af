/*
 * Settings screen that shows the message alert type, the user's name and the bound phone number,
 * all read from the application's shared Setting. Each row opens a sub-screen; for alert, rename
 * and bind it waits for a result. On any return refreshViews re-reads Setting, since the
 * sub-screens write their changes there rather than sending them back. Renaming needs a bound
 * phone, so with an empty number a dialog offers to open binding first.
 */
package me.calnelia.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import me.calnelia.mobile.model.Setting;

public class SettingManage extends BaseActivity {

	private Setting mSetting;

	/**
	 * Request codes are passed to startActivityForResult but onActivityResult ignores them,
	 * refreshing for every return.
	 */
	private static final int REQUEST_CODE_ALERT = 0;
	private static final int REQUEST_CODE_RENAME = 1;
	private static final int REQUEST_CODE_BIND = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		mSetting = ((MyApp) getApplication()).getSetting();

		initBinds();

		refreshViews();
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
		findViewById(R.id.msg_alert_type).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(SettingManage.this,
								SettingAlert.class);
						intent.putExtra("type", mSetting.getAlertType());
						startActivityForResult(intent, REQUEST_CODE_ALERT);
					}
				});
		findViewById(R.id.changeName).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// An empty phone number means no phone is bound.
						if (mSetting.getPhoneNumber().equals(""))
							try {
								new AlertDialog.Builder(SettingManage.this)
										.setTitle("提醒")
										.setMessage("您还未绑定手机，无法修改姓名，请先绑定手机！")
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														Intent intent = new Intent(
																SettingManage.this,
																BindCellphone.class);
														startActivityForResult(
																intent,
																REQUEST_CODE_BIND);

													}
												})
										.setNegativeButton(
												"取消",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												}).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						else {
							Intent intent = new Intent(SettingManage.this,
									SettingRename.class);
							intent.putExtra("name", mSetting.getUserName());
							startActivityForResult(intent, REQUEST_CODE_RENAME);
						}
					}
				});
		findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SettingManage.this,
						SettingAbout.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.bindphone).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(SettingManage.this,
								BindCellphone.class);
						startActivityForResult(intent, REQUEST_CODE_BIND);
					}
				});

		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMenuExit();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		refreshViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items added, so the menu has no entries.
		return true;
	}

	private void refreshViews() {
		int alertType = mSetting.getAlertType();
		TextView alertText = (TextView) findViewById(R.id.alertText);
		// An alert type outside the four known values leaves the label with whatever text it had.
		switch (alertType) {
		case Setting.MSG_ALERT_TYPE_NONE:
			alertText.setText("静默提醒");
			break;
		case Setting.MSG_ALERT_TYPE_SOUND:
			alertText.setText("声音提醒");
			break;
		case Setting.MSG_ALERT_TYPE_SOUND_VIBRATE:
			alertText.setText("声音和震动");
			break;
		case Setting.MSG_ALERT_TYPE_VIBRATE:
			alertText.setText("震动提醒");
			break;
		}

		TextView displayNmaeView = (TextView) findViewById(R.id.displayName);
		displayNmaeView.setText(mSetting.getUserName());
		
		TextView bindtext = (TextView) findViewById(R.id.bindtext);
		if(mSetting.getPhoneNumber().equals(""))
			bindtext.setText("暂未绑定");
		else
			bindtext.setText(mSetting.getPhoneNumber());

	}
}
