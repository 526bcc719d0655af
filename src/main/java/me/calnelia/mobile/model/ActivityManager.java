/*
 * Keeps a local SQLite copy of activities and keeps it in step with the server. Protocol requests
 * run on AsyncTask background threads, and credentials come from Setting on each request. Each
 * task parses the server's JSON into Activity, ActivityMember and ActivityReply objects, writes
 * them through the inner DBHelper, and then hands the outcome to a listener on the UI thread. The
 * local getters read straight from the database, so they show whatever the last create or sync
 * stored. Per-activity unread counts live only in memory.
 */
package me.calnelia.mobile.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import me.calnelia.mobile.MyApp;
import me.calnelia.mobile.protocol.Protocol;
import me.calnelia.mobile.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityManager {
	/**
	 * Receives the outcome of createActivity on the UI thread. All three arguments are null when
	 * the request or the JSON parsing failed, and resendSms is empty when the server sent no
	 * resend entries.
	 */
	public interface OncreateActivityListener {
		void onActivityCreated(String activityId, String iviteUrl,
				HashMap<String, String> resendSms);
	}

	/**
	 * Gets the server's activity ids, or null when the request or the parsing failed.
	 */
	public interface OnSyncActivityListListener {
		void onActivityListSynced(List<String> activityList);
	}

	/**
	 * Called with the requested id and true on success, or with null and false on failure.
	 */
	public interface OnSyncActivityListener {
		void onActivitySynced(String activityId, boolean result);
	}

	/**
	 * Maps activities onto two tables. The activity table has one row per activity, with members
	 * and display names packed into text columns. The reply table has one row per reply, keyed by
	 * the activity id.
	 */
	class DBHelper {
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and recreates both
		 * tables, so every locally stored activity is lost.
		 */
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "myDatabase.db";

		public static final String TABLE_ACTIVITY = "activity";
		public static final String TABLE_REPLY = "reply";

		public static final String Row_ID = "_id";
		public static final String Row_Title = "_title";
		public static final String Row_Note = "_note";
		public static final String Row_Organizer = "_organizer";
		public static final String Row_OrganizerName = "_organizerName";
		public static final String Row_Time = "_time";
		/**
		 * Same column name as Row_Time; it names the reply table's timestamp column.
		 */
		public static final String Row_Ttime = "_time";
		public static final String Row_Ctime = "_ctime";
		public static final String Row_Location = "_location";
		public static final String Row_Loc_x = "_loc_x";
		public static final String Row_Loc_y = "_loc_y";
		/**
		 * Holds members packed as phone@name@joined entries, each ended by @@, with any '@' inside
		 * a value written as '#'.
		 */
		public static final String Row_Members = "_members";
		public static final String Row_Activity = "_activity";
		public static final String Row_Author = "_author";
		public static final String Row_Msg = "_msg";
		/**
		 * Holds display names packed as phone@name entries ended by @@. addActivity leaves it
		 * empty; updateActivity fills it.
		 */
		public static final String Row_DisName = "_disname";

		private SQLiteDatabase mDB;

		private class myDbHelper extends SQLiteOpenHelper {
			public myDbHelper(Context context, String name,
					SQLiteDatabase.CursorFactory factory, int version) {
				super(context, name, factory, version);
			}

			@Override
			public void onCreate(SQLiteDatabase _db) {
				// Times are stored as millisecond longs from Date.getTime, even though the columns
				// are declared TIMESTAMP. The activity id is the primary key, so inserting an id
				// that is already stored fails instead of replacing the row.
				_db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ACTIVITY
						+ " (" + Row_ID + " TEXT PRIMARY KEY," + Row_Title
						+ " TEXT," + Row_Note + " TEXT," + Row_Organizer
						+ " TEXT," + Row_OrganizerName + " TEXT,"
						+ Row_Location + " TEXT," + Row_Loc_x + " DOUBLE,"
						+ Row_Loc_y + " DOUBLE," + Row_Members + " TEXT,"
						+ Row_Time + " TIMESTAMP," + Row_Ctime + " TIMESTAMP,"
						+ Row_DisName + " TEXT)");

				_db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_REPLY + " ("
						+ Row_Activity + " TEXT," + Row_Author + " TEXT,"
						+ Row_Msg + " TEXT," + Row_Ttime + " TIMESTAMP)");
				// Indexes replies by activity id, the only column that getActivity and
				// updateActivity filter replies on.
				_db.execSQL("CREATE INDEX mindex ON " + TABLE_REPLY + " ("
						+ Row_Activity + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
				_db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY);
				_db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPLY);
				onCreate(_db);
			}
		}

		/**
		 * Opening a writable database runs onCreate or onUpgrade when needed, so construction does
		 * disk work on the calling thread.
		 */
		public DBHelper(Context ctx) {
			myDbHelper dbHelper = new myDbHelper(ctx, DATABASE_NAME, null,
					DATABASE_VERSION);
			mDB = dbHelper.getWritableDatabase();
		}

		/**
		 * Inserts a new activity row and then its replies, with display names left empty. Example:
		 * a member with phone 555 and name A@B who has not joined packs to 555@A#B@0@@.
		 */
		public boolean addActivity(Activity activity) {
			StringBuilder _members = new StringBuilder();
			List<ActivityMember> members = activity.getMembers();
			for (ActivityMember member : members) {
				_members.append(member.getPhone().replaceAll("@", "\\#"))
						.append("@")
						.append(member.getName().replaceAll("@", "\\#"))
						.append("@")
						.append(member.getIsJoined() ? "1" : "0")
						.append("@@");
			}
			Log.v("addActivity :" + activity.getActivityId());
			Log.v(_members.toString());
			ContentValues _cv = new ContentValues();
			_cv.put(Row_ID, activity.getActivityId());
			_cv.put(Row_Title, activity.getTitle());
			_cv.put(Row_Note, activity.getNote());
			_cv.put(Row_Organizer, activity.getOrganizerId());
			_cv.put(Row_OrganizerName, activity.getOrganizerName());
			_cv.put(Row_Location, activity.getLocation());
			_cv.put(Row_Loc_x, activity.getLoc_x());
			_cv.put(Row_Loc_y, activity.getLoc_y());
			_cv.put(Row_Time, activity.getTime().getTime());
			_cv.put(Row_Ctime, activity.getCTime().getTime());
			_cv.put(Row_Members, _members.toString());
			_cv.put(Row_DisName, "");
			insert(TABLE_ACTIVITY, _cv);

			List<ActivityReply> replys = activity.getReplys();
			for (ActivityReply reply : replys) {
				ContentValues _cv2 = new ContentValues();
				_cv2.put(Row_Activity, activity.getActivityId());
				_cv2.put(Row_Author, reply.getAuthor());
				_cv2.put(Row_Msg, reply.getReply());
				_cv2.put(Row_Ttime, reply.getTime().getTime());
				insert(TABLE_REPLY, _cv2);
			}
			return true;
		}

		/**
		 * Upserts an activity: it updates the row by id, or inserts it when no row matched. It
		 * then deletes all of the activity's replies and inserts the current list, so the stored
		 * replies mirror the list passed in.
		 */
		public boolean updateActivity(Activity activity) {
			StringBuilder _members = new StringBuilder();
			List<ActivityMember> members = activity.getMembers();
			for (ActivityMember member : members) {
				_members.append(member.getPhone().replaceAll("@", "\\#"))
						.append("@")
						.append(member.getName().replaceAll("@", "\\#"))
						.append("@")
						.append(member.getIsJoined() ? "1" : "0")
						.append("@@");
			}

			StringBuilder _displayName = new StringBuilder();
			Map<String, String> displayNames = activity.getDisplayNames();
			// Example: display names {555: Boss} pack to 555@Boss@@; entries follow the map's
			// key-set order.
			for (String phone : displayNames.keySet()) {
				String displayName = displayNames.get(phone);
				_displayName.append(phone.replaceAll("@", "\\#")).append("@")
						.append(displayName.replaceAll("@", "\\#"))
						.append("@@");
			}

			ContentValues _cv = new ContentValues();
			_cv.put(Row_ID, activity.getActivityId());
			_cv.put(Row_Title, activity.getTitle());
			_cv.put(Row_Note, activity.getNote());
			_cv.put(Row_Organizer, activity.getOrganizerId());
			_cv.put(Row_OrganizerName, activity.getOrganizerName());
			_cv.put(Row_Location, activity.getLocation());
			_cv.put(Row_Loc_x, activity.getLoc_x());
			_cv.put(Row_Loc_y, activity.getLoc_y());
			_cv.put(Row_Time, activity.getTime().getTime());
			_cv.put(Row_Ctime, activity.getCTime().getTime());
			_cv.put(Row_Members, _members.toString());
			_cv.put(Row_DisName, _displayName.toString());
			int r = update(TABLE_ACTIVITY, _cv, Row_ID + " = ?",
					new String[] { String.valueOf(activity.getActivityId()) });
			// Zero rows updated means this id is not stored yet.
			if (r == 0) {
				insert(TABLE_ACTIVITY, _cv);
			}

			delete(TABLE_REPLY, Row_Activity + " = ?",
					new String[] { String.valueOf(activity.getActivityId()) });
			List<ActivityReply> replys = activity.getReplys();
			for (ActivityReply reply : replys) {
				ContentValues _cv2 = new ContentValues();
				_cv2.put(Row_Activity, activity.getActivityId());
				_cv2.put(Row_Author, reply.getAuthor());
				_cv2.put(Row_Msg, reply.getReply());
				_cv2.put(Row_Ttime, reply.getTime().getTime());
				Log.v(reply.getReply() + " " + reply.getTime().getTime());
				insert(TABLE_REPLY, _cv2);
			}
			return true;
		}

		/**
		 * Returns every stored activity id, or an empty list when the table is empty or the query
		 * returns null.
		 */
		public List<String> getActivityList() {
			ArrayList<String> activityList = new ArrayList<String>();
			String[] queyKey = { Row_ID };
			Cursor cursor = query(TABLE_ACTIVITY, queyKey, null, null);
			if (cursor == null) {
				return activityList;
			}
			// moveToNext only checks that a row exists. The loop then rewinds with moveToFirst, so
			// the first id is not skipped.
			if (cursor.moveToNext()) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					String activityId = cursor.getString(0);
					activityList.add(activityId);
				}
				cursor.close();
				return activityList;
			} else {
				cursor.close();
				return activityList;
			}

		}

		/**
		 * Rebuilds one Activity from its row and its replies, or returns null when the id is not
		 * stored.
		 */
		public Activity getActivity(String activityId) {
			String[] queyKey = { Row_Title, Row_Note, Row_Organizer,
					Row_OrganizerName, Row_Location, Row_Loc_x, Row_Loc_y,
					Row_Members, Row_Time, Row_Ctime, Row_DisName };
			Cursor cursor = query(TABLE_ACTIVITY, queyKey, Row_ID + " = ?",
					new String[] { String.valueOf(activityId) });
			if (cursor == null) {
				return null;
			}
			if (cursor.moveToNext()) {
				String title = cursor.getString(0);
				String note = cursor.getString(1);
				String organizer = cursor.getString(2);
				String organizerName = cursor.getString(3);
				String location = cursor.getString(4);
				Double loc_x = cursor.getDouble(5);
				Double loc_y = cursor.getDouble(6);
				String _members = cursor.getString(7);
				// Times were stored as millisecond longs, so they turn straight back into Date
				// values.
				Date time = new Date(cursor.getLong(8));
				Date ctime = new Date(cursor.getLong(9));
				String _displayName = cursor.getString(10);

				// Closed here because every needed column has already been copied out.
				cursor.close();

				List<ActivityMember> members = new Vector<ActivityMember>();
				// Unpacking reverses addActivity's format. Entries are split on @@ and then on @,
				// only entries with exactly three fields become members, and '#' is turned back
				// into '@'. The stored order is phone, name, joined, while the constructor takes
				// the name first.
				String[] mms = _members.split("@@");
				for (String mm : mms) {
					String[] r = mm.split("@");
					if (3 == r.length) {
						ActivityMember member = new ActivityMember(r[1]
								.replaceAll("\\#", "@"), r[0].replaceAll(
								"\\#", "@"), r[2].equals("1"));
						members.add(member);
					}
				}

				Map<String, String> displayNames = new HashMap<String, String>();
				// Entries that do not split into exactly two fields are dropped, so an empty
				// column yields an empty map.
				String[] dnms = _displayName.split("@@");
				for (String dnm : dnms) {
					String[] r = dnm.split("@");
					if (2 == r.length) {
						displayNames.put(r[0].replaceAll("\\#", "@"), r[1]
								.replaceAll("\\#", "@"));
					}
				}

				List<ActivityReply> replys = new Vector<ActivityReply>();
				String[] queyKey2 = { Row_Author, Row_Msg, Row_Ttime };
				Cursor cursor2 = query(TABLE_REPLY, queyKey2, Row_Activity
						+ " = ?", new String[] { String.valueOf(activityId) });
				if (cursor2 != null) {
					while (cursor2.moveToNext()) {
						String author = cursor2.getString(0);
						String msg = cursor2.getString(1);
						Date replyTime = new Date(cursor2.getLong(2));
						ActivityReply reply = new ActivityReply(author, msg,
								replyTime);
						replys.add(reply);
					}
					cursor2.close();
				}

				// The manager is handed to the Activity; ActivityMember later reaches the
				// protocol, the settings and DBHelper through it.
				return new Activity(activityId, organizer, organizerName,
						title, note, location, loc_x, loc_y, time, members,
						ctime, replys, displayNames, ActivityManager.this);
			} else {
				cursor.close();
				return null;
			}
		}

		private void insert(String table, ContentValues values) {
			mDB.insert(table, null, values);
		}

		private void delete(String table, String whereClause, String[] whereArgs) {
			mDB.delete(table, whereClause, whereArgs);
		}

		/**
		 * Passes null grouping, having and ordering clauses, so no order is requested for the
		 * rows.
		 */
		private Cursor query(String table, String[] columns, String selection,
				String[] selectionArgs) {
			return mDB.query(table, columns, selection, selectionArgs, null,
					null, null);
		}

		private int update(String table, ContentValues values,
				String whereClause, String[] whereArgs) {
			// Returns the number of rows changed, which updateActivity uses to decide whether to
			// insert.
			return mDB.update(table, values, whereClause, whereArgs);
		}

	}

	private Context mContext;
	private Setting mSetting;
	private DBHelper mDBHelper;
	private Protocol mProtocol;
	/**
	 * Unread counts per activity id, kept only in memory, so they start over whenever this manager
	 * is recreated.
	 */
	private HashMap<String, Integer> mActivityNewsCounter;

	/**
	 * The application context must be MyApp, since Protocol and Setting are fetched from it by
	 * cast.
	 */
	public ActivityManager(Context ctx) {
		mActivityNewsCounter = new HashMap<String, Integer>();
		mContext = ctx;
		mDBHelper = new DBHelper(ctx);
		mProtocol = ((MyApp) mContext.getApplicationContext()).getProtocol();
		mSetting = ((MyApp) mContext.getApplicationContext()).getSetting();
	}

	/**
	 * Example: two calls for id 7 leave a count of 2; an id not seen before starts at 1.
	 */
	public void addActivityNews(String activityId) {
		if (mActivityNewsCounter.containsKey(activityId)) {
			mActivityNewsCounter.put(activityId,
					mActivityNewsCounter.get(activityId) + 1);
		} else {
			mActivityNewsCounter.put(activityId, 1);
		}
	}

	/**
	 * Ids never counted report zero.
	 */
	int getActivityNewsCount(String activityId) {
		if (mActivityNewsCounter.containsKey(activityId)) {
			return mActivityNewsCounter.get(activityId);
		} else {
			return 0;
		}
	}

	void clearActivityNews(String activityId) {
		mActivityNewsCounter.remove(activityId);
	}

	/**
	 * Sends the new activity to the server on a background thread and stores it locally under the
	 * id the server assigns. The id, the invite link and the resend entries then go to the
	 * listener on the UI thread.
	 */
	public void createActivity(final String title, final String note,
			final Date time, final List<String> members, final String location,
			final Double loc_x, final Double loc_y,
			final OncreateActivityListener listener) {
		new AsyncTask<Object, Void, Boolean>() {
			String mActivityId;
			String mInviteUrl;
			Date mCreateTime;
			// Filled only from the optional resendSms object, and handed to the listener on
			// success.
			HashMap<String, String> mResendSms = new HashMap<String, String>();

			@Override
			protected Boolean doInBackground(Object... params) {
				// A null result from the protocol means the request failed, and the listener then
				// gets all nulls.
				JSONObject result = mProtocol.createActivity(title, note, time
						.getTime(), members, location, loc_x, loc_y,
						mSetting.getUserId(), mSetting.getUserPwd());
				if (result == null) {
					return false;
				}
				try {
					mActivityId = result.getString("activityId");
					mInviteUrl = result.getString("inviteUrl");
					// The server sends seconds; multiplying by 1000L gives the milliseconds that
					// Date expects.
					mCreateTime = new Date(result.getLong("ctime") * 1000L);

					List<ActivityMember> _members = new Vector<ActivityMember>();
					// Invited members start as not joined and are named from the device contacts.
					// The creator is appended last, already joined.
					for (String phone : members) {
						ActivityMember mb = new ActivityMember(
								getUserName(phone), phone, false);
						_members.add(mb);
					}
					ActivityMember mb = new ActivityMember(mSetting.getUserName(),
							mSetting.getPhoneNumber(), true);
					_members.add(mb);
					List<ActivityReply> reply = new Vector<ActivityReply>();
					Map<String, String> displayNames = new HashMap<String, String>();
					Activity activity = new Activity(mActivityId,
							mSetting.getUserId(), mSetting.getUserName(), title,
							note, location, loc_x, loc_y, time, _members,
							mCreateTime, reply, displayNames,
							ActivityManager.this);
					mDBHelper.addActivity(activity);
				} catch (Exception e) {
					Log.v("error when create activity by json activit: "
							+ result.toString());
					e.printStackTrace();
					return false;
				}
				// resendSms is optional. When it is missing or malformed the error is only logged,
				// and creation still succeeds with an empty map.
				try {
					JSONObject jsonObj = result.getJSONObject("resendSms");
					for (Iterator<String> iter = jsonObj.keys(); iter.hasNext();) {
						String phone = iter.next();
						String inviteCode = jsonObj.getString(phone);
						mResendSms.put(phone, inviteCode);
					}
				} catch (Exception e) {
					Log.v("sms resend is empty: " + result.toString());
					e.printStackTrace();
				}
				return true;
			}

			protected void onPostExecute(Boolean result) {
				if (listener != null) {
					if (result) {
						listener.onActivityCreated(mActivityId, mInviteUrl,
								mResendSms);
					} else {
						listener.onActivityCreated(null, null, null);
					}
				}
			}
		}.execute();

	}

	public List<String> getActivityList() {
		return mDBHelper.getActivityList();
	}

	/**
	 * Fetches the server's list of activity ids; nothing is written to the database.
	 */
	public void syncActivityList(final OnSyncActivityListListener listener) {
		new AsyncTask<Object, Void, Boolean>() {
			ArrayList<String> activityList = new ArrayList<String>();

			@Override
			protected Boolean doInBackground(Object... params) {
				JSONObject result = mProtocol.getActivityList(
						mSetting.getUserId(), mSetting.getUserPwd());
				if (result == null) {
					return false;
				}
				try {
					JSONArray list = result.getJSONArray("result");
					int length = list.length();
					for (int i = 0; i < length; i++) {
						// An element that is not a string throws ClassCastException, which the
						// catch turns into a failed result.
						String activityId = (String) list.get(i);
						activityList.add(activityId);
					}
					return true;
				} catch (Exception e) {
					Log.v("error to get activity list");
					e.printStackTrace();
					return false;
				}
			}

			protected void onPostExecute(Boolean result) {
				if (listener != null) {
					if (result) {
						listener.onActivityListSynced(activityList);
					} else {
						listener.onActivityListSynced(null);
					}
				}
			}
		}.execute();

	}

	public Activity getActivity(String activityId) {
		return mDBHelper.getActivity(activityId);
	}

	/**
	 * Downloads one activity and parses it on a background thread, then upserts it through
	 * DBHelper.updateActivity. Members and replies are replaced, but locally set display names are
	 * kept.
	 */
	public void syncActivity(final String activityId,
			final OnSyncActivityListener listener) {
		new AsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				JSONObject r = mProtocol.getActivity(activityId,
						mSetting.getUserId(), mSetting.getUserPwd());
				if (r == null) {
					return false;
				}
				try {

					// This local id from the response shadows the parameter. It is the id that
					// gets stored, while onPostExecute reports the parameter.
					String activityId = r.getString("_id");
					String organizer = r.getString("organizer");
					String organizerName = r.getString("organizerName");
					String title = r.getString("title");
					String note = r.getString("note");
					Date time = new Date(r.getLong("time") * 1000);
					Log.v(String.valueOf(time.getTime()));
					Date ctime = new Date(r.getLong("ctime") * 1000);
					String location = r.getString("location");
					Double loc_x = r.getDouble("loc_x");
					Double loc_y = r.getDouble("loc_y");

					List<ActivityMember> members = new ArrayList<ActivityMember>();
					// members is a JSON object mapping each phone to its joined flag; names come
					// from the device contacts.
					JSONObject _members = r.getJSONObject("members");
					Iterator<String> it = _members.keys();
					while (it.hasNext()) {
						String phone = it.next();
						Boolean isJoined = _members.getBoolean(phone);
						ActivityMember mb = new ActivityMember(
								getUserName(phone), phone, isJoined);
						members.add(mb);
					}

					List<ActivityReply> replys = new ArrayList<ActivityReply>();
					JSONArray _replys = r.getJSONArray("replys");
					for (int i = 0; i < _replys.length(); i++) {
						JSONObject obj = _replys.getJSONObject(i);
						String author = obj.getString("author");
						String msg = obj.getString("msg");
						Date time_ = new Date(obj.getLong("time") * 1000);
						ActivityReply reply = new ActivityReply(author, msg,
								time_);
						replys.add(reply);
					}
					
					// The response carries no display names, so they are copied from the stored
					// copy, or start empty for a new activity.
					Activity activity_ = getActivity(activityId);
					Map<String, String> displayNames = null;
					if(activity_==null){
						displayNames = new HashMap<String, String>();
					}else{
						displayNames =	activity_.getDisplayNames();
					}
					
					Activity activity = new Activity(activityId, organizer,
							organizerName, title, note, location, loc_x, loc_y,
							time, members, ctime, replys, 
							displayNames, ActivityManager.this);
					mDBHelper.updateActivity(activity);
					return true;
				} catch (JSONException e) {
					Log.v("error to get activity list");
					e.printStackTrace();
					return false;
				}
			}

			// Runs on the UI thread once doInBackground returns; false is reported as a null id.
			protected void onPostExecute(Boolean result) {
				if (listener != null) {
					if (result) {
						listener.onActivitySynced(activityId, true);
					} else {
						listener.onActivitySynced(null, false);
					}
				}
			}
		}.execute();

	}

	/**
	 * Package-private accessors let ActivityMember reach the context, settings, protocol and
	 * database through its Activity.
	 */
	Context getContext() {
		return mContext;
	}

	Setting getSetting() {
		return mSetting;
	}

	Protocol getProtocol() {
		return mProtocol;
	}

	DBHelper getDBHelper() {
		return mDBHelper;
	}

	/**
	 * Looks up a contact name for a phone number. From API level 5 it queries the newer contacts
	 * provider; before that it uses the legacy Contacts.Phones table. The number must match
	 * exactly, so numbers written in another format are not found.
	 */
	private String getUserName(String phone) {
		Boolean mIsNewOs = (Build.VERSION.SDK_INT >= 5);

		ContentResolver contentResolver = mContext.getContentResolver();

		if (mIsNewOs) {

			// Phone data rows of the ContactsContract provider; data1 holds the number
			String[] colmn_names = { "display_name" };
			Cursor cursor = contentResolver.query(
					Uri.parse("content://com.android.contacts/data/phones"),
					colmn_names, "data1 = ?",
					new String[] { String.valueOf(phone) }, null);

			if ((cursor != null) && cursor.moveToFirst()) {
				String _name = cursor.getString(0);
				cursor.close();
				return _name;
			}
			if (cursor != null)
				cursor.close();

		} else {

			String[] colmn_names = { Contacts.Phones.DISPLAY_NAME };
			Cursor cursor = contentResolver.query(Contacts.Phones.CONTENT_URI,
					colmn_names, Contacts.Phones.NUMBER + " = ?",
					new String[] { String.valueOf(phone) }, null);

			if ((cursor != null) && cursor.moveToFirst()) {
				String _name = cursor.getString(0);
				cursor.close();
				return _name;
			}
			if (cursor != null)
				cursor.close();
		}

		// Fixed fallback name used when no contact matched on either path.
		return "未知姓名";
	}

}
