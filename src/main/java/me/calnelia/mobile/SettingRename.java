/*
 * Lets the user edit their display name. The current name arrives as the "name" intent extra. OK
 * sends the new name to the server in a background task, updates the shared Setting on success and
 * closes the screen with a result. Cancel just closes it.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import me.calnelia.mobile.model.Setting;

public class SettingRename extends Activity {

	Setting mSetting = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_rename);
		// The shared app-wide Setting supplies the user id and password for the rename call, and
		// holds the name it updates.
		mSetting = ((MyApp) this.getApplication()).getSetting();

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
		String name = getIntent().getStringExtra("name");
		((EditText) findViewById(R.id.editName)).setText(name);

		findViewById(R.id.buttonOk)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final String name = ((EditText) SettingRename.this
								.findViewById(R.id.editName)).getText()
								.toString();
						// Names shorter than two characters get a toast and nothing is sent: "A"
						// (length 1) stops here, while "Li" (length 2) goes on.
						if (2 > name.length()) {
							Toast.makeText(SettingRename.this,
									"真实的姓名有助于跟好友的联系", Toast.LENGTH_SHORT)
									.show();
						} else {
							new AsyncTask<String, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(
										String... params) {
									// This is the same string captured as name, which
									// onPostExecute stores after a successful call.
									String newName = params[0];
									return ((MyApp) getApplicationContext())
											.getProtocol().changeUserName(
													newName,
													mSetting.getUserId(),
													mSetting.getUserPwd());
								}

								@Override
								protected void onPostExecute(Boolean result) {
									// This runs on the UI thread, and the local setting changes
									// only when the server accepted the name.
									if (result) {
										mSetting.setUserName(name);
									} else {
										Toast.makeText(
												SettingRename.this,
												"修改姓名失败,请重试",
												Toast.LENGTH_SHORT).show();
									}
									// Both outcomes return RESULT_OK, so the caller must read the
									// boolean "result" extra to learn whether the rename worked.
									Intent it = new Intent();
									it.putExtra("result", result);
									setResult(RESULT_OK, it);
									finish();
								}
							}.execute(name);
						}
					}
				});

		findViewById(R.id.buttonCancle)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SettingRename.this.finish();
					}
				});
	}
}
