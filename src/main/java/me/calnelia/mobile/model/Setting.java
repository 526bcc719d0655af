/*
 * Keeps the app's user settings in a private SharedPreferences file and mirrors each one in a
 * field. The constructor loads every value once, falling back to defaults, and stores the app
 * version the first time it runs. Getters return the cached fields. Each setter updates its field
 * and then commits the new value synchronously. Fields are read only in the constructor, so a
 * change made through one instance is not seen by another instance built earlier.
 */
package me.calnelia.mobile.model;

import android.content.Context;
import android.content.SharedPreferences;

import me.calnelia.mobile.util.Log;
import me.calnelia.mobile.util.Util;

public class Setting
{
	/**
	 * Name of the preferences file that every method opens; renaming it leaves values already
	 * saved under the old name unreachable.
	 */
	private static final String XMLDB_NAME = "setting";
	
	/**
	 * Keys inside that file; changing one makes its stored value unreachable, and the
	 * constructor's default comes back.
	 */
	private static final String PREFERENCES_KEY_USER_NAME = "userName";
	private static final String PREFERENCES_KEY_ALERT_TYPE = "alertType";
	private static final String PREFERENCES_KEY_VERSION = "version";
	private static final String PREFERENCES_KEY_PHONE_NUMBER = "phoneNumber";
	private static final String PREFERENCES_KEY_USER_ID = "userId";
	private static final String PREFERENCES_KEY_USER_PSWD = "userPswd";
	private static final String PREFERENCES_KEY_NOVICE_GUIDE = "noviceGuide";
	
	//message alert type
	public static final int MSG_ALERT_TYPE_SOUND = 0;
	/**
	 * setAlertType stores any int without checking it against these values. When nothing is saved,
	 * the constructor falls back to MSG_ALERT_TYPE_SOUND_VIBRATE.
	 */
	public static final int MSG_ALERT_TYPE_VIBRATE = 1;
	public static final int MSG_ALERT_TYPE_SOUND_VIBRATE = 2;
	public static final int MSG_ALERT_TYPE_NONE = 3;
	
	/**
	 * Every setter uses this to reopen the preferences file, so it is held for the object's whole
	 * lifetime.
	 */
	private Context mContext;
	
	private String mUserName;
	private int mAlertType;
	private String mPhoneNumber;
	private String mUserId;
	private String mUserPwd;
	/**
	 * Becomes true only through setFinishGuide; no method here sets it back to false.
	 */
	private boolean mIsFinishGuide;
	
	public Setting(Context ctx)
	{
		mContext = ctx;

		SharedPreferences pref = mContext.getSharedPreferences(XMLDB_NAME, Context.MODE_PRIVATE);
		mUserName = pref.getString(PREFERENCES_KEY_USER_NAME, "");
		mAlertType = pref.getInt(PREFERENCES_KEY_ALERT_TYPE, MSG_ALERT_TYPE_SOUND_VIBRATE);
		mPhoneNumber = pref.getString(PREFERENCES_KEY_PHONE_NUMBER, "");

		mUserId = pref.getString(PREFERENCES_KEY_USER_ID, "");
		mUserPwd = pref.getString(PREFERENCES_KEY_USER_PSWD, "");
		mIsFinishGuide = pref.getBoolean(PREFERENCES_KEY_NOVICE_GUIDE, false);
		Log.v(mPhoneNumber+mUserId);
		//check version
		int version = pref.getInt(PREFERENCES_KEY_VERSION, 0);
		// A stored version of 0 means the key was never written, so the current version is written
		// once; later constructions read a nonzero value and skip this block. Integer.valueOf
		// throws NumberFormatException out of the constructor if the string from Util.getVersion
		// is not a plain integer.
		if(0 == version)
		{
			String versionStr = Util.getVersion(mContext);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(PREFERENCES_KEY_VERSION, Integer.valueOf(versionStr));
			// commit writes to disk on the calling thread, and its boolean result is not checked.
			editor.commit();
		}
		
		
	}

	/*****************user name********************/
	public String getUserName()
	{
		return mUserName;
	}

	public void setUserName(String mUserName)
	{
		// Every setter follows this order: the field first, then a synchronous commit whose result
		// is dropped. After a failed write, the field can hold a value the file lacks.
		this.mUserName = mUserName;
		SharedPreferences pref = mContext.getSharedPreferences(XMLDB_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREFERENCES_KEY_USER_NAME, mUserName);
		editor.commit();
	}

	/**************** message alert type********************/
	public int getAlertType()
	{
		return mAlertType;
	}

	public void setAlertType(int alertType)
	{
		this.mAlertType = alertType;
		SharedPreferences pref = mContext.getSharedPreferences(XMLDB_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREFERENCES_KEY_ALERT_TYPE, alertType);
		editor.commit();
	}

	/**************** phone********************/
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.mPhoneNumber = phoneNumber;
		SharedPreferences pref = mContext.getSharedPreferences(XMLDB_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREFERENCES_KEY_PHONE_NUMBER, phoneNumber);
		editor.commit();
	}
	
	/**************** user id********************/
	public String getUserId()
	{
		return mUserId;
	}

	public void setUserId(String userId)
	{
		this.mUserId = userId;
		SharedPreferences pref = mContext.getSharedPreferences(XMLDB_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREFERENCES_KEY_USER_ID, userId);
		editor.commit();
	}
	
	/**************** user pwd********************/
	public String getUserPwd()
	{
		return mUserPwd;
	}

	public void setUserPwd(String userPwd)
	{
		this.mUserPwd = userPwd;
		SharedPreferences pref = mContext.getSharedPreferences(XMLDB_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREFERENCES_KEY_USER_PSWD, userPwd);
		editor.commit();
	}
	
	/*************** novice guide ****************/
	public boolean isFinishGuide()
	{
		return mIsFinishGuide;
	}
	
	public void setFinishGuide()
	{
		// Marks the guide as done both in memory and on disk; nothing in this class clears it
		// again.
		this.mIsFinishGuide = true;
		SharedPreferences pref = mContext.getSharedPreferences(XMLDB_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREFERENCES_KEY_NOVICE_GUIDE, true);
		editor.commit();
	}
}
