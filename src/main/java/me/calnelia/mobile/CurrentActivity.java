/*
 * Shows one event, either loaded by id or created on the spot from intent extras, with its
 * details, join state and replies in a single list. Loading shows the ActivityManager's cached
 * copy at once and then asks for a sync; creation shows the entered details at once, creates the
 * event, then texts an invite code to each member in the background. The class is its own listener
 * for creation, sync, reply and join callbacks, and each callback rebinds the views from
 * mCurActivityCache. Sending a reply disables the editor until onMsgAdded reports the outcome.
 */
package me.calnelia.mobile;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.calnelia.mobile.model.Activity;
import me.calnelia.mobile.model.ActivityManager;
import me.calnelia.mobile.model.ActivityMember;
import me.calnelia.mobile.model.ActivityReply;
import me.calnelia.mobile.util.Log;

/**
 * Passes itself as the listener to ActivityManager.createActivity, syncActivity and
 * Activity.addReply, so those results come back through the callback methods below.
 */
public class CurrentActivity extends BaseActivity 
							implements ActivityManager.OncreateActivityListener,
									   Activity.OnAddMsgListener,
									   ActivityManager.OnSyncActivityListener,
									   ActivityMember.SetJoinedListener
{
	/**
	 * Matched in onActivityResult to reload the event after the participant screen closes.
	 */
	private static final int REQUEST_CODE_CHECK_PARTICIPANTS = 0;
	private ActivityManager mActivityManager;
	/**
	 * Created only in createActivity, so onActivityCreated relies on createActivity having run
	 * first; the same dialog shows creation and then invite progress.
	 */
	private ProgressDialog mCreateActivityDialog;
	
	private EditText mTextEditor;
	private Button mSendButton;
	private TextView mTitle;
	private TextView mOrganizer;
	private TextView mTime;
	private TextView mLocation;
	private TextView mJoin;
	private ListView mMsgListView;
	private TextView mReplyTips;
	/**
	 * Its rows sit below the two header views added in initResource.
	 */
	private RelplysAdapter mReplysAdapter;
	
	/**
	 * Null until an activity is loaded or created; the click handlers and refresh do nothing while
	 * it is null.
	 */
	private Activity mCurActivityCache = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initResource looks up views.
		LoadLayout(R.layout.current_activity);
		
		MyApp app = (MyApp)getApplication();
		mActivityManager = app.getActivityManager();

		// initResource must run first, because initBinds writes into the views it finds.
		initResource();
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
    
	/**
	 * A null activityId means creation failed; otherwise reSendSms maps each member phone number
	 * to that member's invite code.
	 */
	public void onActivityCreated(String activityId,
			String inviteUrl,
			final HashMap<String, String> reSendSms)
	{
		if (activityId == null) {
			// The progress dialog is closed before the alert; a retry builds a new one in
			// createActivity.
			mCreateActivityDialog.dismiss();
			try {
				new AlertDialog.Builder(this)
				.setTitle("发送失败")
				.setMessage("由于网络异常，创建新活动失败，请重试！")
				.setPositiveButton("重试", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int which) {
						// A retry rebuilds the request from the same intent extras, so the same
						// title, time and members are sent again.
						createActivity(getIntent().getExtras());
					}

				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int which) {
						CurrentActivity.this.finish();
					}
				})
				.show();
			} catch (Exception ex) {
				// Errors while building or showing the dialog are only logged.
				ex.printStackTrace();
			}
		} else {
			mCurActivityCache = mActivityManager.getActivity(activityId);
			if (mCurActivityCache == null) {
				Toast.makeText(this, "读取活动信息失败了",
    					Toast.LENGTH_SHORT).show();
			} else {
				bindActivity(mCurActivityCache);
			}
			
			// The dialog is reused for invites: it can now be cancelled, and its maximum is the
			// number of entries, one progress step per entry.
			mCreateActivityDialog.setMessage("正在发送邀请");
			mCreateActivityDialog.setCancelable(true);
			mCreateActivityDialog.setMax(reSendSms.size());
			new AsyncTask<HashMap<String, String>, Integer, Void>() {
				@Override
				protected Void doInBackground(HashMap<String, String>... params) {
					// Each message is the invitemsg extra, then inviteUrl, then that member's
					// code; a prefix "P", url "U" and code "C" give "PUC".
					HashMap<String, String> reSendSms = params[0];
					int i = 0;
					String preSendStr = getIntent().getStringExtra("invitemsg");
					String myPhone = ((MyApp)getApplicationContext()).getSetting().getPhoneNumber();
					SmsManager smsManager = SmsManager.getDefault();        
					Intent i2 = new Intent("cc.androidos.smsdemo.IGNORE_ME");
					PendingIntent.getBroadcast(CurrentActivity.this, 0, i2, 0);
					try {
						for(String phone: reSendSms.keySet()){
							String inviteCode = reSendSms.get(phone);
							StringBuilder sendStrb = new StringBuilder();
							sendStrb.append(preSendStr);
							sendStrb.append(inviteUrl);
							sendStrb.append(inviteCode);
							String sendStr = sendStrb.toString();
							Log.v("send" + phone + ": " + sendStr);
							// The user's own number gets no text but still counts toward progress;
							// with three entries, one of them the user's, two texts go out and
							// progress reaches 3.
							if (!myPhone.equals(phone))
							{
								// 70 characters is the single-message limit for 16-bit encoded
								// text such as Chinese; longer text is split by divideMessage and
								// each part is sent as its own message.
								if(sendStr.length() > 70){
									ArrayList<String> sendStrs = smsManager.divideMessage(sendStr);
									for (String msg: sendStrs) {
										smsManager.sendTextMessage(phone, null, msg, null, null);
									}
								} else {
									smsManager.sendTextMessage(phone, null, sendStr, null, null);
								}
							}
							// publishProgress hands the count to onProgressUpdate on the UI
							// thread.
							publishProgress(++i);
						}
					} catch (Exception e) {
						// toasts must be shown on the UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(CurrentActivity.this, "发送通知短信失败",
				    					Toast.LENGTH_SHORT).show();
							}
						});
					}
					// After an exception the loop stops, so later numbers are not texted, but
					// onPostExecute still closes the dialog.
					return null;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
					mCreateActivityDialog.setProgress(values[0]);
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// Runs on the UI thread once the loop ends, whether it finished or failed.
					mCreateActivityDialog.dismiss();
				}
			}.execute(reSendSms);
		}
	}
	
	/**
	 * On failure the editor and button stay disabled until the user picks retry or cancel; a retry
	 * resends the editor text, which was not cleared.
	 */
	public void onMsgAdded(String activityId, boolean isSuccessed) {
		if (!isSuccessed) {
			try {
				new AlertDialog.Builder(this)
				.setTitle("发送失败")
				.setMessage("回复发送失败，请重试！")
				.setPositiveButton("重试", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int which) {
						String reply_text = mTextEditor.getText().toString();
						mCurActivityCache.addReply(reply_text, CurrentActivity.this);
					}

				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int which) {
						mTextEditor.setEnabled(true);
						mSendButton.setText("发送");
						mSendButton.setEnabled(true);
					}
				})
				.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// On success the keyboard is hidden, the editor cleared and re-enabled, and the list
			// redrawn from the cached event, which now holds the new reply.
			InputMethodManager imm = (InputMethodManager)getSystemService(
					INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTextEditor.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			mTextEditor.setText("");
			mTextEditor.setEnabled(true);
			mSendButton.setText("发送");
			mSendButton.setEnabled(true);
			mReplysAdapter.updateList(mCurActivityCache.getReplys());
		}
	}

	/**
	 * On success the cache is replaced with the manager's fresh copy, so later clicks and
	 * refreshes use the synced data.
	 */
	public void onActivitySynced(String activityId, boolean syncSuccessed) {
		if (!syncSuccessed) {
			Toast.makeText(this, "读取活动信息失败了",
    					Toast.LENGTH_SHORT).show();
		} else {
			Activity activity = mActivityManager.getActivity(activityId);
			if (activity == null) {
				Toast.makeText(this, "读取活动信息失败了",
	    					Toast.LENGTH_SHORT).show();
			} else {
				mCurActivityCache = activity;
				bindActivity(activity);
			}
		}
	}
	
	@Override
	protected void onMenuRefresh()
	{
		// Does nothing until an event is loaded or created.
		if (mCurActivityCache != null)
			mActivityManager.syncActivity(mCurActivityCache.getActivityId(), this);
	}
	
	private void initBinds()
	{
		// An activityId extra means an existing event; without it the extras describe a new event
		// to create.
		if (getIntent().hasExtra("activityId")) {
			String activity_id = getIntent().getStringExtra("activityId");
			initWithActivityId(activity_id);
		} else {
			// Fills the header from the extras at once, so the details show while creation is
			// still running.
			initWithBundleValue(getIntent().getExtras());
			createActivity(getIntent().getExtras());
		}
	}
	
	private void initResource()
	{
		mMsgListView = (ListView)findViewById(R.id.list_activity);

		LayoutInflater inflater = (LayoutInflater)getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View activity_content = inflater.inflate(R.layout.activity_content, null);
		View activity_join = inflater.inflate(R.layout.activity_join, null);
		// Headers are added before setAdapter, as ListView requires on older Android versions; the
		// first holds the details, the second the join line.
		mMsgListView.addHeaderView(activity_content);
		mMsgListView.addHeaderView(activity_join);
		mReplysAdapter = new RelplysAdapter();
		mMsgListView.setAdapter(mReplysAdapter);
		
		mReplyTips = (TextView)findViewById(R.id.text_reply_tips);
		
		mTitle = (TextView)findViewById(R.id.text_title);
		
		mOrganizer = (TextView)findViewById(R.id.text_organizer);
		
		mTime = (TextView)findViewById(R.id.text_time);
		
		mLocation = (TextView)findViewById(R.id.text_location);
		
		mJoin = (TextView)findViewById(R.id.text_join);
		
		mTextEditor = (EditText)findViewById(R.id.embedded_text_editor);
		mSendButton = (Button)findViewById(R.id.send_button);
		mSendButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (mCurActivityCache != null) {
					String reply_text = mTextEditor.getText().toString();
					// Empty text is ignored.
					if (!reply_text.equals("")) {
						
						MobclickAgent.onEvent(CurrentActivity.this, "按钮_添加回复");
						
						// Editor and button stay disabled until onMsgAdded re-enables them.
						mTextEditor.setEnabled(false);
						mTextEditor.clearFocus();
						mSendButton.setText("发送中...");
						mSendButton.setEnabled(false);
						mCurActivityCache.addReply(reply_text, CurrentActivity.this);
					}
				}
			}
		});
		findViewById(R.id.btn_check_participants)
			.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if (mCurActivityCache != null) {
						
						MobclickAgent.onEvent(CurrentActivity.this, "按钮_打开签到表");
						
						Intent intent = new Intent(CurrentActivity.this, CheckParticipants.class);
				    	intent.putExtra("activity_id", mCurActivityCache.getActivityId());
				    	startActivityForResult(intent, REQUEST_CODE_CHECK_PARTICIPANTS);
					}
				}
			});
		findViewById(R.id.btn_join)
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mCurActivityCache != null) {
						final ActivityMember me = mCurActivityCache.getMe();
						if (me != null) {
							// The click has already toggled the checkbox, so its checked state is
							// the value being requested.
							final CheckBox check_join = (CheckBox)v;
							
							
							// The event label is taken from the joined state before the change.
							MobclickAgent.onEvent(CurrentActivity.this, "按钮_参加活动"
									, me.getIsJoined() ? "不参加":"参加");
							
							me.setIsJoined(check_join.isChecked(),  new ActivityMember.SetJoinedListener() {
								
								public void OnJoinSeted(Boolean isJoined,
										Boolean setSuccessed) {
									// On failure the box is set to the opposite of what was asked,
									// undoing the click.
									check_join.setChecked(setSuccessed ? isJoined : !isJoined);
									
									// update joined count
									initJoinItem(mCurActivityCache);
									
									if (!setSuccessed) {
										Toast.makeText(CurrentActivity.this, me.getDisplayName() + "的签到修改失败！",
						    					Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}
				}
				
			});
		findViewById(R.id.btn_create_activity)
			.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(CurrentActivity.this, NewActivity.class);
			    	startActivity(intent);
				}
			});
	}

	/**
	 * Only the participant screen's result is handled; the event is reloaded from the manager
	 * because joins may have changed there.
	 */
	protected void onActivityResult(int requestCode, 
									int resultCode, 
									Intent data) { 

	    switch (requestCode) { 
	    case REQUEST_CODE_CHECK_PARTICIPANTS: 
	    	if (mCurActivityCache != null) {
		    	mCurActivityCache = mActivityManager.getActivity(mCurActivityCache.getActivityId());
		    	
		    	// Sharing fills the editor with a summary the user can send as a reply. For example,
		    	// if two members, ab and cd, joined, it reads "已有2人确认参加：ab、cd".
		    	if (resultCode == CheckParticipants.RESULT_CODE_SHARE) {

					List<ActivityMember> members = mCurActivityCache.getMembers();
					StringBuffer members_list = new StringBuffer("");
					int join_count = 0;
					for (ActivityMember member: members) {
						android.util.Log.d("check", "change" + member);
						if (member.getIsJoined()) {
							// The separator goes before every joined name except the first.
							if (join_count != 0) {
								members_list.append("、");
							}
							join_count += 1;
							members_list.append(member.getDisplayName());
						}
					}
					mTextEditor.setText("已有" + join_count + "人确认参加：" + members_list.toString());
					Toast.makeText(this, "点击发送分享签到表内容",
	    					Toast.LENGTH_SHORT).show();
		    	}
		    	initJoinItem(mCurActivityCache);
	    	}
	    	break; 
	    } 
	} 
	
	private void initWithActivityId(String activityId)
	{
		// Clears the news marker and shows the cached copy before the sync finishes.
		mCurActivityCache = mActivityManager.getActivity(activityId);
		if (mCurActivityCache == null) {
			Toast.makeText(this, "读取活动信息失败了",
					Toast.LENGTH_SHORT).show();
		} else {
			mCurActivityCache.clearNews();
			bindActivity(mCurActivityCache);
		}

		// The sync runs even when nothing is cached; onActivitySynced then fills the cache and the
		// views.
		mActivityManager.syncActivity(activityId, this);
	}
	
	private void initWithBundleValue(Bundle bundle)
	{
		String title = bundle.getString("title");
		String location = bundle.getString("location");
		Date time = (Date)bundle.getSerializable("time");
		String note = bundle.getString("note");
		HashMap<String, String> members = (HashMap<String, String>)bundle.getSerializable("members");
		// The organizer shown is the local user's name from settings, since that user is creating
		// the event.
		String organizer = ((MyApp)getApplication()).getSetting().getUserName();
		
		initContentItem(title, organizer, time, location, note);
		// A null event gives a count of 0 and the organizer layout, so mCurActivityCache is not
		// read here.
		initJoinItem(null);
	}
	
	private void initContentItem(String title,
								String organizer,
								Date time,
								String location,
								String note)
	{
		mTitle.setText(title);
		mOrganizer.setText("发起人:" + organizer);
		// Shows minutes in 24-hour form, so 9:05 pm appears as 21:05.
		SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		mTime.setText("时间:" + time_format.format(time));
		mLocation.setText("地点:" + location);
		// note must not be null; an empty note leaves the note row as it was, and nothing here
		// hides it again.
		if (!note.equals("")) {
			findViewById(R.id.layout_note).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.text_note)).setText("备注:" + note);
		}
	}
	
	/**
	 * Counts joined members; organizers get the participant button, other users the join checkbox.
	 * The non-organizer branch reads mCurActivityCache, so it must already be set when a non-null
	 * event is passed.
	 */
	private void initJoinItem(Activity activity)
	{
		int join_count = 0;
		boolean bOrganizer = true;
		if (activity != null) {
			List<ActivityMember> members = activity.getMembers();
			for (ActivityMember member: members) {
				Boolean bJoin = member.getIsJoined();
				if (bJoin) {
					join_count += 1;
				}
			}
			bOrganizer = activity.isOrganizer();
		}
		
		if (bOrganizer) {
			findViewById(R.id.btn_check_participants).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_join).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_check_participants).setVisibility(View.GONE);
			CheckBox btn_join = (CheckBox)findViewById(R.id.btn_join);
			btn_join.setVisibility(View.VISIBLE);
			final ActivityMember me = mCurActivityCache.getMe();
			if (me != null) {
				btn_join.setChecked(me.getIsJoined());
			}
		}
		// With two of five members joined, this reads "已有2人确认参加。".
		mJoin.setText("已有" + join_count + "人确定参加。");
	}
	
	
	/**
	 * Only the members map's keys (phone numbers) are sent, with both coordinates 0.0; the result
	 * comes back in onActivityCreated.
	 */
	private void createActivity(Bundle bundle)
	{	
		String title = bundle.getString("title");
		Date time = (Date)bundle.getSerializable("time");
		String location = bundle.getString("location");
		String note = bundle.getString("note");
		HashMap<String, String> members = (HashMap<String, String>)bundle.getSerializable("members");

    	mCreateActivityDialog = new ProgressDialog(this);                    
    	mCreateActivityDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	mCreateActivityDialog.setCancelable(false);
    	mCreateActivityDialog.setMessage("正在创建新活动");
    	// No invite count is known yet; onActivityCreated sets the real maximum.
    	mCreateActivityDialog.setMax(0);
    	mCreateActivityDialog.show();
    	ArrayList<String> memberlist = new ArrayList<String>();
    	for(String member: members.keySet()) {
    		memberlist.add(member);
    	}
		mActivityManager.createActivity(title, note, time, memberlist, location, 0.0, 0.0, this);
	}
	
	/**
	 * Rebuilds the details, the join line and the reply list from one event.
	 */
	private void bindActivity(Activity activity)
	{
		initContentItem(activity.getTitle(),
							activity.getOrganizerName(),
							activity.getTime(),
							activity.getLocation(),
							activity.getNote());
		initJoinItem(activity);
		mReplysAdapter.updateList(activity.getReplys());
	}

	/**
	 * On success only the join line is refreshed; on failure a dialog offers retry and cancel.
	 */
	public void OnJoinSeted(Boolean isJoined, Boolean setSuccessed) {
		if (!setSuccessed) {
			try {
				new AlertDialog.Builder(this)
				.setTitle("报名失败")
				.setPositiveButton("重试", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int which) {
						String reply_text = mTextEditor.getText().toString();
						mCurActivityCache.addReply(reply_text, CurrentActivity.this);
					}

				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,
							int which) {

					}
				})
				.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// update joined count
			initJoinItem(mCurActivityCache);
		}
	}

    /**
     * Orders replies newest first: a reply at 10:00 sorts before one at 09:00, because the second
     * argument's time is compared with the first's.
     */
    public class ComparatorReplys implements Comparator{  
    	  
        public int compare(Object arg0, Object arg1) {
            ActivityReply activityReply0=(ActivityReply)arg0;  
            ActivityReply activityReply1=(ActivityReply)arg1;   
              
            Date sort_time0=activityReply0.getTime();  
            Date sort_time1=activityReply1.getTime();  
              
            // 按时间逆序
            return sort_time1.compareTo(sort_time0);  
        }  
      
    }
	
	
	/**
	 * Supplies reply rows from mReplysList, which stays null until the first updateList.
	 */
	class RelplysAdapter extends BaseAdapter {
		private List<ActivityReply> mReplysList = null;

		/**
		 * Sorts the passed list itself in place, then redraws the rows; the tip text shows only
		 * while there are no replies.
		 */
		private void updateList(List<ActivityReply> list) {
			mReplysList = list;
			Comparator comparator = new ComparatorReplys(); 
			Collections.sort(mReplysList, comparator);
			
		    notifyDataSetChanged();
		    if (getCount() == 0) {
		    	mReplyTips.setVisibility(View.VISIBLE);
		    } else {
		    	mReplyTips.setVisibility(View.GONE);
		    }
		}
		
		public int getCount() {
			// A null list counts as empty, so the list draws no rows before the first update.
			return mReplysList == null ? 0 : mReplysList.size();
		}

		public Object getItem(int position) {
			// Positions past the end give null instead of throwing.
			return (mReplysList == null || position >= mReplysList.size()) ? null : mReplysList.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused; a new one is inflated only when none is given.
			if (view == null) {
				view = View.inflate(CurrentActivity.this, R.layout.activity_reply,
						null);
			}

			TextView reply_content = (TextView) view
					.findViewById(R.id.text_reply_content);
			TextView reply_time = (TextView) view
					.findViewById(R.id.text_reply_time);
			ActivityReply reply = mReplysList.get(position);
			StringBuffer author = new StringBuffer(reply.getAuthor());
			author.append(": ");
	            // The author prefix is colored: author "ab" and reply "hi" give "ab: hi" with the
	            // color on characters 0 to 4, which covers "ab: ".
	            SpannableString reply_content_span=new SpannableString(author + reply.getReply());
	            reply_content_span.setSpan(new ForegroundColorSpan(0xFF589FFF), 0, author.length(), 
	                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	            reply_content.setText(reply_content_span);
			
			// Reply times use the same format as the event time.
			SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			reply_time.setText(time_format.format(reply.getTime()));
			return view;
		}

	}
	
}
