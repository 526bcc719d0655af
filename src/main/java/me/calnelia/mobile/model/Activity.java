/*
 * Holds one activity's details, members, replies and per-phone display names. It relies on its
 * ActivityManager for the current user's setting, the server protocol, news counts and database
 * storage. The constructor links every member back to this activity. Adding a reply or setting a
 * display name changes the in-memory data, then rewrites the whole activity through the DB helper.
 */
package me.calnelia.mobile.model;

import android.os.AsyncTask;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This is a plain model object, not the Android Activity, and its package-private constructor
 * limits creation to this package.
 */
public class Activity {
	/**
	 * Called on the UI thread after addReply, with the activity id and whether the server accepted
	 * the reply.
	 */
	public interface OnAddMsgListener{
		void onMsgAdded(String activityId, boolean success);
	}
	
	private ActivityManager mActivityManager;

	private String mActivityId;

	private String mTitle;

	private String mNote;

	private String mOrganizer;

	private String mOrganizerName;

	private String mLocation;

	private Date mTime;

	private Date mCTime;

	private Double mLoc_x;

	private Double mLoc_y;

	private List<ActivityReply> mReplys;

	private List<ActivityMember> mMembers;

	private Map<String, String> mDisplayNames;

	Activity(String activityId, String organizer, String organizerName,
			String title, String note, String location, Double loc_x,
			Double loc_y, Date time, List<ActivityMember> members, Date ctime,
			List<ActivityReply> replys, Map<String, String> displayNames,
			ActivityManager activityManager) {
		this.mActivityId = activityId;
		this.mTitle = title;
		this.mOrganizer = organizer;
		this.mOrganizerName = organizerName;
		this.mLocation = location;
		this.mTime = time;
		this.mNote = note;
		this.mCTime = ctime;
		this.mLoc_x = loc_x;
		this.mLoc_y = loc_y;
		this.mReplys = replys;
		this.mMembers = members;
		this.mDisplayNames = displayNames;
		this.mActivityManager = activityManager;

		// The member list must not be null, because the loop iterates it directly.
		for (ActivityMember member : members) {
			member.attachActivity(this);
		}
	}

	public String getActivityId() {
		return mActivityId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getNote() {
		return mNote;
	}

	public String getOrganizerId() {
		return mOrganizer;
	}

	public String getOrganizerName() {
		return mOrganizerName;
	}
	
	public String getLocation() {
		return mLocation;
	}

	public Date getTime() {
		return mTime;
	}

	public Date getCTime() {
		return mCTime;
	}

	public Double getLoc_x() {
		return mLoc_x;
	}

	public Double getLoc_y() {
		return mLoc_y;
	}

	public List<ActivityReply> getReplys() {
		return mReplys;
	}

	public List<ActivityMember> getMembers() {
		return mMembers;
	}

	/**
	 * Linear scan by exact phone match that returns the first match, or null when no phone
	 * matches.
	 */
	public ActivityMember getMember(String phone) {
		for (ActivityMember member : mMembers) {
			if (member.getPhone().equals(phone)) {
				return member;
			}
		}
		return null;
	}

	public ActivityMember getMe() {
		return getMember(mActivityManager.getSetting().getPhoneNumber());
	}

	public boolean isOrganizer() {
		// Compares the organizer id with the logged-in user id, not with the phone number.
		return getOrganizerId().equals(mActivityManager.getSetting().getUserId());
	}

	public int getNewsCount(){
		return mActivityManager.getActivityNewsCount(mActivityId);
	}
	
	public void clearNews(){
		mActivityManager.clearActivityNews(mActivityId);
	}
	
	public void addReply(final String msg, final OnAddMsgListener listener) {
		new AsyncTask<Object, Void, Boolean>() {//创建一个异步任务
			protected Boolean doInBackground(Object... params) {
				Setting setting = mActivityManager.getSetting();
				Date time = mActivityManager.getProtocol().replyActivity(mActivityId, setting.getUserName(),
						msg, setting.getUserId(), setting.getUserPwd());
				// A null time means the server call failed, and in that case nothing is stored
				// locally.
				if (time == null) {
					return false;
				} else {
					// The stored reply takes the time returned by the server, and both the list
					// change and the database write happen on the background thread.
					ActivityReply reply = new ActivityReply(setting.getUserName(), msg, time);
					mReplys.add(reply);
					mActivityManager.getDBHelper().updateActivity(Activity.this);
					return true;
				}
			}
			protected void onPostExecute(Boolean result) {
				if(listener != null)listener.onMsgAdded(mActivityId, result);
			}
		}.execute();
	}

	ActivityManager getActivityManager() {
		return mActivityManager;
	}
	
	/**
	 * The current user's own phone resolves to the user name in the setting. Other phones use the
	 * map, and unknown phones give null.
	 */
	String getMemberDisplayName(String phone){
		if(mActivityManager.getSetting().getPhoneNumber().equals(phone)){
			return mActivityManager.getSetting().getUserName();
		}else{
			if(mDisplayNames.containsKey(phone)){
				return mDisplayNames.get(phone);
			}else{
				return null;
			}
		}
	}
	
	
	void setMemberDisplayName(String phone, String displayName){
		mDisplayNames.put(phone, displayName);
		// Every change rewrites the whole activity in the database at once.
		mActivityManager.getDBHelper().updateActivity(this);
	}

	 Map<String, String> getDisplayNames() {
		return mDisplayNames;
	}
}
