/*
 * Shows the members of one activity as a check-in list, looked up by the "activity_id" extra
 * through the application's ActivityManager. The member returned by getMe is placed first, and the
 * others are sorted by display name. In each row the check box calls setIsJoined, which completes
 * through a callback, and the rename button opens a dialog that changes the display name on the
 * member object. Back and Share both finish, with different result codes. Both buttons are
 * disabled while a join change is pending.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.calnelia.mobile.model.ActivityManager;
import me.calnelia.mobile.model.ActivityMember;

public class CheckParticipants extends Activity
{
	/**
	 * The activity that started this one reads these codes to decide whether to share after Back
	 * or Share.
	 */
	public final static int RESULT_CODE_BACK = 0;
	public final static int RESULT_CODE_SHARE = 1;
	private Button mBtnBack;
	private Button mBtnShare;
	/**
	 * bindActivity reads getMe from this, so it must be set before bindActivity is called.
	 */
	private me.calnelia.mobile.model.Activity mCurActivityCache = null;
	MembersAdapter mMembersAdapter;
	
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_participants);
		
		Intent intent = getIntent();
		String activity_id = intent.getStringExtra("activity_id");
		
		init(activity_id);
    }
	
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void init(String activity_id)
	{
		ListView list_table = ((ListView)findViewById(R.id.list_table));

        mMembersAdapter = new MembersAdapter();
        list_table.setAdapter(mMembersAdapter );
        
        mBtnBack = (Button)findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CODE_BACK);
				finish();
			}});
        
        mBtnShare = (Button)findViewById(R.id.btn_share);
        mBtnShare.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				MobclickAgent.onEvent(CheckParticipants.this, "按钮_分享签到表");
				setResult(RESULT_CODE_SHARE);
				finish();
			}});
        
        ActivityManager activity_mgr = ((MyApp)getApplication()).getActivityManager();
		mCurActivityCache = activity_mgr.getActivity(activity_id);

		if(mCurActivityCache != null)
		{
			bindActivity(mCurActivityCache.getMembers());
		}else
		{
			Toast.makeText(this, "读取活动信息失败了", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void bindActivity(List<ActivityMember> members)
	{
		// The list is cleared first so repeated calls do not add duplicate rows.
		mMembersAdapter.mMembersList.clear();
		
		ActivityMember me = mCurActivityCache.getMe();
		
		//设置用户列表
		for(ActivityMember member : members)
		{
			if(!member.equals(me))
				mMembersAdapter.mMembersList.add(member);
		}
		
		final ComparatorMembers comparator = new ComparatorMembers();
		// Only the other members are sorted. The member from getMe is then inserted at index 0.
		// For example, Zoe, me, Amy becomes me, Amy, Zoe. When getMe returns null, nobody is
		// placed first.
		Collections.sort(mMembersAdapter.mMembersList, comparator);
		if(me != null)mMembersAdapter.mMembersList.add(0, me);
		mMembersAdapter.notifyDataSetChanged();
		
	}
	
	class MembersAdapter extends BaseAdapter implements View.OnClickListener
	{
		/**
		 * Filled by bindActivity. notifyDataSetChanged must follow any change so the ListView
		 * redraws.
		 */
		private ArrayList<ActivityMember> mMembersList = new ArrayList<ActivityMember>();
		
		public int getCount()
		{
			return mMembersList.size();
		}
		public Object getItem(int position)
		{
			// A position past the end returns null instead of throwing.
			if(position < mMembersList.size())
			    return mMembersList.get(position);
			else
				return null;
		}
		
		public long getItemId(int position)
		{
			// Row ids are not used, so every row reports 0.
			return 0;
		}
		
		@Override
		public void onClick(View v) 
		{
			// One listener serves every row's check box and finds the member through the tag set
			// in getView. Both buttons stay disabled until the callback, so the screen cannot
			// finish while a change is pending.
			mBtnBack.setEnabled(false);
			mBtnShare.setEnabled(false);
			final CheckBox check_join = ((CheckBox)v);
			final ActivityMember member = (ActivityMember)check_join.getTag();
			member.setIsJoined(check_join.isChecked(), new ActivityMember.SetJoinedListener()
			{
				@Override
				public void OnJoinSeted(Boolean isJoined, Boolean setSuccessed)
				{
					//同步状态 (not when the row has been reused for another member)
					if(check_join.getTag() == member)
						check_join.setChecked(setSuccessed ? isJoined:!isJoined);
					if(!setSuccessed)
					{
						Toast.makeText(CheckParticipants.this, 
								member.getDisplayName() + "的签到修改失败！", Toast.LENGTH_SHORT).show();
					}
					mBtnBack.setEnabled(true);
					mBtnShare.setEnabled(true);
				}
			});
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Rows are recycled. Every call therefore resets the text, tags and listeners for the
			// current position.
			if(view == null) view = View.inflate(CheckParticipants.this, R.layout.participants_item, null);
			
            ActivityMember member = mMembersList.get(position);

            TextView text_name = (TextView)view.findViewById(R.id.text_participant_name);
            text_name.setText(member.getDisplayName());
            text_name.setTag(member);
            
            Button btn_rename = (Button)view.findViewById(R.id.btn_rename);
            // The chain of tags, from button to name view to member, lets the rename listener find
            // both when clicked.
            btn_rename.setTag(text_name);
            btn_rename.setOnClickListener(new View.OnClickListener(){

				// These fields are filled on click and read later by the dialog's OK button.
				TextView text_name;
				ActivityMember member;
				@Override
				public void onClick(View v)
				{
					MobclickAgent.onEvent(CheckParticipants.this, "按钮_修改姓名");
					text_name = (TextView)v.getTag();
					member = (ActivityMember)text_name.getTag();
					
					View rename_dialog = LayoutInflater.from(CheckParticipants.this)
					   .inflate(R.layout.rename_dialog, null);
					
					
					edit_rename = (EditText)rename_dialog.findViewById(R.id.edit_rename);
					edit_rename.setText(text_name.getText());
					try
					{	
						new AlertDialog.Builder(CheckParticipants.this)
					       .setView(rename_dialog)
					       .setTitle("修改姓名") 
					       .setPositiveButton("确定", new DialogInterface.OnClickListener()
					       {
					           public void onClick(DialogInterface dialog, int which)
					           {
					        	   String new_name = edit_rename.getText().toString();
					        	   text_name.setText(new_name);
					        	   // The name changes both on the view and on the member. The list
					        	   // is not sorted again, so the renamed row keeps its place.
					        	   member.setDisplayName(new_name);
					        	   mMembersAdapter.notifyDataSetChanged();
					           }
					
					       }).setNegativeButton("取消", new DialogInterface.OnClickListener()
					      {
					            public void onClick(DialogInterface dialog, int which)
					            {
					                //取消
					            }
					        }).show();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					
				}
				
				EditText edit_rename;
            	
            });
            
            CheckBox check_join = (CheckBox)view.findViewById(R.id.check_join);
            check_join.setChecked(member.getIsJoined());
            check_join.setOnClickListener(this);
            check_join.setTag(member);
		    
		    
		    return view;
		}
	}
	
	/**
	 * This comparator is raw and casts its arguments. String.compareTo compares UTF-16 code units,
	 * so the order is case-sensitive: "Zoe" sorts before "amy".
	 */
	public class ComparatorMembers implements Comparator
	{

		@Override
		public int compare(Object arg0, Object arg1)
		{
			ActivityMember member0 = (ActivityMember)arg0;
			ActivityMember member1 = (ActivityMember)arg1;
			String sort_name0 = member0.getDisplayName();
			String sort_name1 = member1.getDisplayName();
				
			return sort_name0.compareTo(sort_name1);
			
		}
    };
}
