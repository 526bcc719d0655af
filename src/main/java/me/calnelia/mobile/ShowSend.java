/*
 * Previews an invitation before it is sent. The chosen members are listed as name(phone) lines,
 * and the invitation text is built from the activity title. Finish returns an invitation text to
 * the caller in the "invitemsg" extra, while Cancel closes without setting a result.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mobclick.android.MobclickAgent;

import java.util.HashMap;

import me.calnelia.mobile.model.Setting;

public class ShowSend extends Activity {
	Setting mSetting;
	Bundle mBundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showsend);
		mSetting = ((MyApp) this.getApplication()).getSetting();
		mBundle = this.getIntent().getExtras();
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
		StringBuilder strBld = new StringBuilder();
		// The "members" extra maps phone number to name, and entries appear in the map's own
		// iteration order.
		HashMap<String, String> members = (HashMap<String, String>) mBundle
				.getSerializable("members");
		for (String phone : members.keySet()) {
			String name = members.get(phone);
			strBld.append(name).append("(").append(phone).append(")\n");
		}
		// This drops the newline after the last entry, so two members give "A(1)\nB(2)" with no
		// trailing line break.
		strBld.deleteCharAt(strBld.length() - 1);
		((EditText) this.findViewById(R.id.namelist)).setText(strBld.toString());
		// The builder is emptied here so it can be reused for the message text.
		strBld.delete(0, strBld.length());
		strBld.append("邀请您参加活动<").append(mBundle.getString("title"))
				.append(">.详情点击http://m.invite.example/YjGlYl");
		((EditText) this.findViewById(R.id.msgshow)).setText(strBld.toString());
		this.findViewById(R.id.btn_finish)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String string = mBundle.getString("title");
						Intent intent = new Intent();
						// The returned text ends at the prompt before the link and does not
						// include the link itself.
						intent.putExtra("invitemsg", "邀请您参加活动<" + string
								+ ">.详情点击");
						ShowSend.this.setResult(RESULT_OK, intent);
						ShowSend.this.finish();
					}
				});
		this.findViewById(R.id.btn_cancel)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ShowSend.this.finish();
					}
				});

	}
}
