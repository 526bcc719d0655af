/*
 * Holds one invited person of an activity: their phone, their contact name and a joined flag. The
 * UI can change the flag and a local display name, and both changes go through the owning
 * Activity, which attachActivity must set first. setIsJoined sends the change to the server on a
 * background thread and, on success, rewrites the whole activity through the manager's DBHelper.
 */
package me.calnelia.mobile.model;

import android.os.AsyncTask;

public class ActivityMember {
	
	public interface SetJoinedListener {
		void OnJoinSeted(Boolean isJoined,Boolean success);
	}

	private String mName;
	private String mPhone;
	private Boolean mIsJoined;
	private Activity mActivity;

	ActivityMember(String name, String phone, Boolean isJoined) {
		mName = name;
		mPhone = phone;
		mIsJoined = isJoined;
	}

	public String getName(){
		return mName;
	}
	
	public String getPhone(){
		return mPhone;
	}
	
	public void setIsJoined(final Boolean isJoined,final SetJoinedListener listener){
	
		new AsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				Boolean result = mActivity.getActivityManager().getProtocol().setJoin(mActivity.getActivityId(), mPhone, isJoined, mActivity.getActivityManager().getSetting().getUserId(), mActivity.getActivityManager().getSetting().getUserPwd());
			    if(result){
			    	mIsJoined = isJoined;
			    	mActivity.getActivityManager().getDBHelper().updateActivity(mActivity);
			    }
			    return result;
			}
			protected void onPostExecute(Boolean result) {	
				// The listener is called without a null check, so callers must pass one.
				listener.OnJoinSeted(isJoined, result);
			}
		}.execute();
	}
	public Boolean getIsJoined(){
		return mIsJoined;
	}
	
	/**
	 * Falls back to the contact name when the activity has no display name for this phone.
	 */
	public String getDisplayName(){
		String displayName = mActivity.getMemberDisplayName(mPhone);
		if(displayName == null){
			displayName = mName;
		}
		return displayName;
	}
	
	public void setDisplayName(String displayName){
		mActivity.setMemberDisplayName(mPhone, displayName);
	}
	
	
	void attachActivity(Activity activity){
		mActivity = activity;
	}
}
