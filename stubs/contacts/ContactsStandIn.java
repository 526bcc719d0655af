package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which is part of
 * the device and not rebuilt here. It keeps the data rows a run inserts (raw_contact_id,
 * display_name, data1, sort_key, mimetype, data15) and answers queries on content://.../data and
 * on content://.../data/phones (the phone-number rows), honouring projection, selection and order.
 */
public class ContactsStandIn extends ContentProvider {
	public static final String MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2";
	public static final String MIMETYPE_PHOTO = "vnd.android.cursor.item/photo";

	private SQLiteDatabase mDB;

	@Override
	public boolean onCreate() {
		mDB = SQLiteDatabase.create(null);
		mDB.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
				+ " display_name TEXT, data1 TEXT, sort_key TEXT, mimetype TEXT, data15 BLOB)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("data");
		if (uri.getPath().equals("/data/phones"))
			builder.appendWhere("mimetype = '" + MIMETYPE_PHONE + "'");
		return builder.query(mDB, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPath().equals("/data/phones"))
			values.put("mimetype", MIMETYPE_PHONE);
		return Uri.withAppendedPath(uri, String.valueOf(mDB.insert("data", null, values)));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
