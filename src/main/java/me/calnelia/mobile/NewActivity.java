/*
 * Collects an event's title, date, time, location and optional note, then runs a chain of child
 * screens before opening CurrentActivity with everything gathered. The order is contact selection,
 * then phone binding only when the stored user id is empty, then a message screen. Each step is
 * launched with startActivityForResult, and onActivityResult starts the next step by matching the
 * request code. mTime is shared by both pickers: each changes only its own fields of the same
 * Date, and the two text fields only show formatted parts of it.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.util.Log;

public class NewActivity extends Activity 
implements OnDateSetListener, OnTimeSetListener {
	private Setting mSetting = null;
	/**
	 * Filled from the contact picker's result, then passed as "members" to both the message screen
	 * and the final screen.
	 */
	private HashMap<String, String> mSelectedContacts;
	/**
	 * Starts as the creation moment, so the pickers open on the current date and time before the
	 * user has chosen anything.
	 */
	private Date mTime;
	
	private Button mBtnAddNote;
	/**
	 * Hidden until the add-note button is pressed; that button then hides itself, so the switch
	 * happens once.
	 */
	private LinearLayout mLayoutNote;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newactivity);
        
        mSetting = ((MyApp) getApplication()).getSetting();
        
        mTime = new Date();
        
        this.initBinds();
        
        SelectContacts.Wrapper.preReadingContacts(this);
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
    
    /**
     * These keys tell onActivityResult which child screen returned, so their values must stay
     * distinct.
     */
    private static final int REQUEST_CODE_SELECT_CONTACT = 0;
    private static final int REQUEST_CODE_BIND_PHONE = 1;
    private static final int REQUEST_CODE_SHOW_MSG = 2;
    
    @SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch decides from the returned extras or from the stored setting.
		switch(requestCode) {
		case REQUEST_CODE_SELECT_CONTACT:
			// A null intent or a missing "contacts" extra ends the flow with no message; an empty
			// map shows a toast and leaves the form open.
			if(data!=null) {
				Serializable r = data.getSerializableExtra("contacts");
			    if(r != null) {
					mSelectedContacts = (HashMap<String, String>)r;
					if(mSelectedContacts.size() == 0) {
						Toast.makeText(this, "还没有选择要邀请的联系人", Toast.LENGTH_SHORT).show();
					} else {
						if(mSetting.getUserId().equals("")) {
							//跳转到绑定手机界面
	    					Intent intent = new Intent(this, BindCellphone.class);
	    					startActivityForResult(intent, REQUEST_CODE_BIND_PHONE);
						} else {
							showMsg();
						}
					}
				}
			}
			break;
		// The binding outcome is judged by reading the user id again, not from the returned
		// intent.
		case REQUEST_CODE_BIND_PHONE:
			if (!mSetting.getUserId().equals("")) {
				showMsg();
			} else {
				Toast.makeText(this, "请务必先绑定手机再创建新活动", Toast.LENGTH_LONG).show();
			}
			break;
		case REQUEST_CODE_SHOW_MSG:
			// Field values are read now rather than when the form was checked, so any later edits
			// are included; "invitemsg" comes from the message screen.
			if (data != null) {
				String title = ((EditText)findViewById(R.id.edit_title)).getText().toString();
				String location = ((EditText)findViewById(R.id.edit_site)).getText().toString();
				String note = ((EditText)findViewById(R.id.edit_note)).getText().toString();
				Intent intent = new Intent(this, CurrentActivity.class);

				intent.putExtra("title", title);
				intent.putExtra("location", location);
				intent.putExtra("time", mTime);
				intent.putExtra("members", mSelectedContacts);
				intent.putExtra("note", note);
				intent.putExtra("invitemsg", data.getStringExtra("invitemsg"));
				
				startActivity(intent);
				// Finishing here means going back from CurrentActivity does not return to this
				// form.
				finish();
			}
		}
	}
    
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Log.v(String.valueOf(hourOfDay));
		// Only the hour and minute change; seconds carry over from mTime, so picking 18:05 on a
		// Date created at 09:30:42 gives 18:05:42.
		mTime.setHours(hourOfDay);
		mTime.setMinutes(minute);
		DateFormat df = new SimpleDateFormat("HH:mm");
		((TextView)findViewById(R.id.edit_time)).setText(df.format(mTime));
	}

	@SuppressWarnings("deprecation")
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Date stores the year as an offset from 1900, so a picked year Y is stored as Y-1900; the
		// month is 0-based in both DatePicker and Date, so it passes through unchanged.
		mTime.setYear(year-1900);
		mTime.setMonth(monthOfYear);
		mTime.setDate(dayOfMonth);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		((TextView)findViewById(R.id.edit_date)).setText(df.format(mTime));
		
	}

	private void initBinds() {
		findViewById(R.id.btn_create).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(NewActivity.this.checkInput()) {
					//跳转到通讯录界面
					Intent is = new Intent(NewActivity.this, SelectContacts.class);
					NewActivity.this.startActivityForResult(is, REQUEST_CODE_SELECT_CONTACT);
				}
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				NewActivity.this.finish();
			}
		});
		// Not focusable, so a tap opens the picker instead of the keyboard, and the text is set
		// only by onTimeSet.
		findViewById(R.id.edit_time).setFocusable(false);
		findViewById(R.id.edit_time).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				c.setTime(mTime);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				// The last argument selects 24-hour mode, which matches the "HH:mm" format used in
				// onTimeSet.
				new TimePickerDialog(NewActivity.this, NewActivity.this, hour, minute, true).show();
			}
		});
		findViewById(R.id.edit_date).setFocusable(false);
		findViewById(R.id.edit_date).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				c.setTime(mTime);
				int year = c.get(Calendar.YEAR);
				// Calendar.MONTH is 0-based, as DatePickerDialog expects.
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				new DatePickerDialog(NewActivity.this, NewActivity.this, year, month, day).show();
			}
		});
		
		this.mBtnAddNote = (Button)findViewById(R.id.btn_add_note);
		this.mLayoutNote = (LinearLayout)findViewById(R.id.layout_note);
		
		mBtnAddNote.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(NewActivity.this, "按钮_添加备注");
				mBtnAddNote.setVisibility(View.GONE);
				mLayoutNote.setVisibility(View.VISIBLE);
			}
			
		});
	}
	
	/**
	 * Checks title, date, time and location in that order; the first empty field shows its toast
	 * and returns false. The note is not checked, so it is optional.
	 */
	private Boolean checkInput() {
		if (((EditText)findViewById(R.id.edit_title)).getText().toString().equals("")) {
			Toast.makeText(this, "活动需要一个主题", Toast.LENGTH_SHORT).show();
			return false;
		} else if (((EditText)findViewById(R.id.edit_date)).getText().toString().equals("")) {
			Toast.makeText(this, "还没有设置活动日期", Toast.LENGTH_SHORT).show();
			return false;
		} else if (((EditText)findViewById(R.id.edit_time)).getText().toString().equals("")) {
			Toast.makeText(this, "还没有设置活动时间", Toast.LENGTH_SHORT).show();
			return false;
		} else if (((EditText)findViewById(R.id.edit_site)).getText().toString().equals("")) {
			Toast.makeText(this, "还没有填写活动地点", Toast.LENGTH_SHORT).show();
			return false;
		} 
		
		return true;
	}
	
	/**
	 * The message screen gets the title and selected contacts, and its result intent must carry
	 * "invitemsg" for the final step.
	 */
	private void showMsg() {
		String title = ((EditText)findViewById(R.id.edit_title)).getText().toString();
		Intent intent = new Intent(this, ShowSend.class);
		intent.putExtra("title", title);
		intent.putExtra("members", mSelectedContacts);
		startActivityForResult(intent, REQUEST_CODE_SHOW_MSG);
	}
}
