/*
 * Shows the phone's contacts as a searchable, checkable list and returns the checked ones to the
 * caller. Wrapper reads the contacts once on a background thread into a static map keyed by
 * contact id. Each entry maps the small integer keys in Wrapper to id, name, number and a search
 * string. getContactsInfo joins that thread, so calling preReadingContacts earlier lets the read
 * overlap other work. MyListAdapter sorts the entries by search string, filters them by substring
 * as the search box changes, and tracks checked ids. The finish button puts a phone-to-name map
 * under "contacts" in the result intent.
 */
package me.calnelia.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class SelectContacts extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * Owns three views of the same entries: the full sorted list, the list currently shown (the
	 * full list or the last filter result), and the ids the user has checked. Checked ids survive
	 * filtering because they are kept apart from the shown list.
	 */
	class MyListAdapter extends BaseAdapter implements Filterable,
			CompoundButton.OnCheckedChangeListener {

		class ViewHolder {
			ImageView avatar;
			TextView name;
			TextView number;
			CheckBox checkbox;
		}

		private Bitmap mDefaultAvatar = BitmapFactory.decodeResource(
				getResources(), R.drawable.default_contact_avatar);
		private ContactsFilter mContactsFilter;
		ArrayList<HashMap<Integer, String>> mTotalContactInfoList = new ArrayList<HashMap<Integer, String>>();							// 所有通讯录列表
		ArrayList<HashMap<Integer, String>> mCurContactInfoList;											// 当前所显示的通讯录列表
		ArrayList<String> mSelectedContacts = new ArrayList<String>();										// 已经选择的通讯录
		HashMap<String, HashMap<Integer, String>> mTotalContactInfoMap;										// 所有联系人列表

		/**
		 * The map's values are copied into a list and sorted once; filtering later reads this
		 * sorted list, so filter results keep the same order.
		 */
		public MyListAdapter(HashMap<String, HashMap<Integer, String>> info_map) {

			mTotalContactInfoMap = info_map;
			mTotalContactInfoList.addAll(info_map.values());

			// 排序
			ComparatorContacts comparator = new ComparatorContacts();
			Collections.sort(mTotalContactInfoList, comparator);
			mCurContactInfoList = mTotalContactInfoList;
		}

		/**
		 * Builds the result keyed by phone number, so two checked contacts sharing a number
		 * collapse into one entry, the later one's name winning.
		 */
		public HashMap<String, String> getSelectContacts() {
			HashMap<String, String> result = new HashMap<String, String>();
			for (String user_id : mSelectedContacts) {
				String phone = mTotalContactInfoMap.get(user_id).get(
						Wrapper.CONTACT_INFO_NUMBER);
				String name = mTotalContactInfoMap.get(user_id).get(
						Wrapper.CONTACT_INFO_NAME);
				result.put(phone, name);
			}

			return result;
		}

		/**
		 * Ids are kept without duplicates so that a single remove on uncheck is enough to clear
		 * one.
		 */
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			String user_id = (String) buttonView.getTag();
			if (isChecked) {
				if (!mSelectedContacts.contains(user_id)) {
					mSelectedContacts.add(user_id);
				}
			} else {
				mSelectedContacts.remove(user_id);
			}
		}

		public int getCount() {
			return mCurContactInfoList.size();
		}

		public Object getItem(int index) {
			if (index < mCurContactInfoList.size())
				return mCurContactInfoList.get(index);
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled: a reused view keeps its holder and listener, and only the data, check
		 * state and avatar are rebound here.
		 */
		public View getView(int index, View v, ViewGroup parent) {
			View view = v;
			if (view == null) {
				view = View.inflate(SelectContacts.this,
						R.layout.selectcontacts_item, null);
				ViewHolder holder = new ViewHolder();
				holder.avatar = (ImageView) view
						.findViewById(R.id.contactAvatar);
				holder.name = (TextView) view.findViewById(R.id.contactName);
				holder.number = (TextView) view
						.findViewById(R.id.contactPhoneNume);
				holder.checkbox = (CheckBox) view.findViewById(R.id.checkBox);
				holder.checkbox.setOnCheckedChangeListener(this);
				view.setTag(holder);
			}

			HashMap<Integer, String> contact = mCurContactInfoList.get(index);

			String phone = contact.get(Wrapper.CONTACT_INFO_NUMBER);
			String name = contact.get(Wrapper.CONTACT_INFO_NAME);
			ViewHolder holder = (ViewHolder) view.getTag();

			String user_id = contact.get(Wrapper.CONTACT_INFO_USRID);
			// The tag must be set before setChecked, because setChecked fires onCheckedChanged,
			// which reads the tag; setting it afterwards would check or uncheck the id of the
			// contact this view showed before.
			holder.checkbox.setTag(user_id);
			if (mSelectedContacts.contains(user_id)) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
			holder.name.setText(name);
			holder.number.setText(phone);
			// Avatars come from Wrapper's cache, which falls back to a provider query, so the
			// first display of each contact may hit the content provider.
			Bitmap bmp = Wrapper.getContactAvatar(SelectContacts.this,
					Long.valueOf(user_id));
			if (bmp == null)
				bmp = mDefaultAvatar;
			holder.avatar.setImageBitmap(bmp);
			return view;
		}

		public Filter getFilter() {
			if (mContactsFilter == null)
				mContactsFilter = new ContactsFilter();
			return mContactsFilter;
		}

		private class ContactsFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				CharSequence prefix = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				ArrayList<HashMap<Integer, String>> filter_list = new ArrayList<HashMap<Integer, String>>();
				for (HashMap<Integer, String> contact : mTotalContactInfoList) {
					String filter = contact.get(Wrapper.CONTACT_INFO_SORT)
							.toLowerCase();
					if (filter.contains(prefix)) {
						filter_list.add(contact);
					}
				}
				result.values = filter_list;
				result.count = filter_list.size();
				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// An empty result invalidates the data set instead of only reporting a change.
				mCurContactInfoList = (ArrayList<HashMap<Integer, String>>) results.values;
				if (results.count > 0) {
					MyListAdapter.this.notifyDataSetChanged();
				} else {
					MyListAdapter.this.notifyDataSetInvalidated();
				}
			}
		}
	}

	/**
	 * Static state here lives for the whole process and is shared by every SelectContacts
	 * instance.
	 */
	public static class Wrapper {
		public static final Integer CONTACT_INFO_USRID = 0;
		public static final Integer CONTACT_INFO_NAME = 1;
		public static final Integer CONTACT_INFO_NUMBER = 2;
		public static final Integer CONTACT_INFO_SORT = 3;

		/**
		 * Soft references let the system reclaim avatar bitmaps under memory pressure; a cleared
		 * reference just causes a fresh load.
		 */
		private static final HashMap<Long, SoftReference<Bitmap>> mBitmapRefs = new HashMap<Long, SoftReference<Bitmap>>();
		/**
		 * Ids whose photo lookup returned nothing, so those contacts are never queried again.
		 */
		private static final ArrayList<Long> mEmptyAvatarList = new ArrayList<Long>();
		private static final Boolean mIsNewOs = Build.VERSION.SDK_INT > 7;
		/**
		 * Keyed by contact id, so when a contact has several phone numbers the later row replaces
		 * the earlier one and only one number is kept.
		 */
		private static final HashMap<String, HashMap<Integer, String>> mContactInfoList = new HashMap<String, HashMap<Integer, String>>();
		private static Thread mPreReadingThread = null;

		public static void preReadingContacts(final Context context) {
			// The thread is created at most once and never reset, so contacts are read only once
			// per process.
			if (mPreReadingThread == null) {
				mPreReadingThread = new Thread(new Runnable() {
					public void run() {
						if (mIsNewOs) {
							final ContentResolver contentResolver = context
									.getContentResolver();
							final String[] fields = { "raw_contact_id",
									"display_name", "data1", "sort_key" };
							final Cursor cursor = contentResolver.query(Uri
									.parse("content://com.android.contacts/data/phones"),
									fields, null, null,
									"display_name COLLATE LOCALIZED ASC");
							if (cursor != null) {
								while (cursor.moveToNext()) {
									final HashMap<Integer, String> contactInfo = new HashMap<Integer, String>();
									String phoneNumber = cursor.getString(2);
									if (!TextUtils.isEmpty(phoneNumber)) {
										String user_id = String
												.valueOf(cursor.getLong(0));
										contactInfo.put(CONTACT_INFO_NUMBER,
												phoneNumber);
										contactInfo.put(CONTACT_INFO_USRID,
												user_id);

										contactInfo.put(CONTACT_INFO_NAME,
												cursor.getString(1));

										// Splits the sort key into Latin runs and non-Latin
										// characters. With sort key "zhang 张 san 三" and number
										// 138, the loop gives jianpin "zs", pinyin "zhangsan" and
										// chinese "张三", so the search string is "zszhangsan张三138"
										// and typing "zs", "san" or part of the number all match.
										String sortKey = cursor.getString(3)
												.toLowerCase();
										StringBuffer jianpin = new StringBuffer();
										StringBuffer pinyin = new StringBuffer();
										StringBuffer word = new StringBuffer();
										StringBuffer chinese = new StringBuffer();
										int len = sortKey.length();
										for (int i = 0; i < len; i++) {//遍历 iterator 从第一个字母到最后一个字母
											char token = sortKey.charAt(i);
											if (token != ' ') {
												// Any char below 255, digits included, counts as
												// part of a Latin word; spaces were skipped above
												// and only separate nothing.
												if (token < 255) {
													//当字母的ASCII小于255时，说明是英文
													//把英文放到了一个StringBuffer里面
													word.append(token);
												} else {
													//说明字母不是英文，是中文或者日文
													//把英文放到了一个pinyin的StringBuffer里面
													if (word.length() > 0) {
														//说明是中文及英文字符串
														pinyin.append(word);
														jianpin.append(word
																.charAt(0));
														word.delete(0,
																word.length());
													}
													chinese.append(token);
												}
											}
										}
										// Flushes a trailing Latin run that no later non-Latin
										// character closed.
										if (word.length() > 0) {
											pinyin.append(word);
											jianpin.append(word.charAt(0));
										}
										final String sort = jianpin.toString() + pinyin
												+ chinese + phoneNumber;
										Log.d("contacts", "sort=" + sort);

										contactInfo.put(CONTACT_INFO_SORT,
												sort);

										mContactInfoList.put(user_id,
												contactInfo);
									}
								}
								cursor.close();
							}
						} else {
							final ContentResolver contentResolver = context
									.getContentResolver();
							// The legacy provider has no sort key, so the display name fills that
							// slot. Sorting and filtering there use the plain name and not the
							// number.
							// "person" is the people row, whose photo getContactPhotoOld reads
							final String[] fields = { "person", "display_name",
									"number", "display_name" };
							final Cursor cursor = contentResolver.query(
									Contacts.Phones.CONTENT_URI, fields, null,
									null, "display_name COLLATE LOCALIZED ASC");
							if (cursor != null) {
								while (cursor.moveToNext()) {
									final HashMap<Integer, String> contactInfo = new HashMap<Integer, String>();
									String phoneNumber = cursor.getString(2);
									if (!TextUtils.isEmpty(phoneNumber)) {
										String user_id = String
												.valueOf(cursor.getLong(0));
										contactInfo.put(CONTACT_INFO_NUMBER,
												phoneNumber);
										contactInfo.put(CONTACT_INFO_USRID,
												user_id);
										contactInfo.put(CONTACT_INFO_NAME,
												cursor.getString(1));
										contactInfo.put(CONTACT_INFO_SORT,
												cursor.getString(3));
										me.calnelia.mobile.util.Log.v(cursor.getString(3));
										mContactInfoList.put(user_id,
												contactInfo);
									}
								}
								cursor.close();
							}
						}
					}
				});

				mPreReadingThread.start();
			}
		}

		/**
		 * Blocks the caller, here the UI thread during onCreate, until the read finishes;
		 * afterwards the join returns at once. If interrupted, the map may be only partly filled.
		 */
		public static HashMap<String, HashMap<Integer, String>> getContactsInfo(
				Context ctx) {
			if (mPreReadingThread == null)
				preReadingContacts(ctx);
			try {
				mPreReadingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return mContactInfoList;
		}

		// 得到当前联系人头像
		public static Bitmap getContactAvatar(Context ctx, long usrId) {
			// Order of checks: known-empty list first, then the soft cache, then the provider. A
			// found bitmap is cached, a missing one is remembered as empty.
			Bitmap bmp = null;
			if (mEmptyAvatarList.contains(usrId)) {
				// do nothing
			} else {
				if (mBitmapRefs.containsKey(usrId)) {
					if (mBitmapRefs.get(usrId) != null) {
						bmp = mBitmapRefs.get(usrId).get();
						if (bmp != null)
							return bmp;
					}
				}

				if (mIsNewOs)
					bmp = getContactPhotoNew(ctx, usrId);
				else
					bmp = getContactPhotoOld(ctx, usrId);
				if (bmp == null) {
					mEmptyAvatarList.add(usrId);
				} else {
					mBitmapRefs.put(usrId, new SoftReference<Bitmap>(bmp));
				}
			}
			return bmp;
		}

		// 2.1之下获取头像
		private static Bitmap getContactPhotoOld(Context ctx, long personId) {
			Bitmap bitmap = null;
			Uri uri = ContentUris.withAppendedId(
					Contacts.People.CONTENT_URI, personId);
			InputStream input = Contacts.People.openContactPhotoInputStream(
					ctx.getContentResolver(), uri);
			if (input != null) {
				bitmap = BitmapFactory.decodeStream(input, null, null);
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}

		// 2.1之上获取头像
		private static Bitmap getContactPhotoNew(Context ctx, long personId) {
			Bitmap bitmap = null;
			byte[] data = new byte[] {};

			Uri u = Uri.parse("content://com.android.contacts/data");
			String where = "raw_contact_id = " + personId
					+ " AND mimetype ='vnd.android.cursor.item/photo'";
			Cursor c = ctx.getContentResolver().query(u, null, where, null,
					null);
			if (c.moveToFirst()) {
				data = c.getBlob(c.getColumnIndex("data15"));
			}
			c.close();
			if (data == null || data.length == 0)
				return bitmap;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			return bitmap;
		}
	}

	MyListAdapter mMyListAdapter;

	private EditText mSearchEdit;

	/**
	 * Orders by plain String.compareTo on the search string, so contacts sort by their initials
	 * first, then full spelling.
	 */
	public class ComparatorContacts implements Comparator {

		public int compare(Object o1, Object o2) {
			HashMap<Integer, String> contact1 = (HashMap<Integer, String>) o1;
			HashMap<Integer, String> contact2 = (HashMap<Integer, String>) o2;
			String sort_name1 = contact1.get(Wrapper.CONTACT_INFO_SORT);
			String sort_name2 = contact2.get(Wrapper.CONTACT_INFO_SORT);
			return sort_name1.compareTo(sort_name2);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.selectcontacts);

		initBinds();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	/**
	 * getContactsInfo waits for the contact read before the adapter is built.
	 */
	private void initBinds() {
		HashMap<String, HashMap<Integer, String>> result = Wrapper
				.getContactsInfo(this);
		mMyListAdapter = new MyListAdapter(result);
		final ListView contactList = (ListView) findViewById(R.id.contactList);
		contactList.setAdapter(mMyListAdapter);
		contactList.setOnItemClickListener(this);

		findViewById(R.id.btn_finish).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle bData = new Bundle();
						bData.putSerializable("contacts",
								mMyListAdapter.getSelectContacts());
						intent.putExtras(bData);

						setResult(RESULT_OK, intent);
						SelectContacts.this.finish();
					}
				});

		findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						SelectContacts.this.finish();
					}
				});

		mSearchEdit = ((EditText) findViewById(R.id.edit_search));

		mSearchEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				String prefix = s.toString();
				// Each edit starts a new filter pass; Filter runs performFiltering off the UI
				// thread and publishResults back on it.
				mMyListAdapter.getFilter().filter(prefix);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View listItemView,
			int position, long id) {
		CheckBox add_contact = (CheckBox) (listItemView
				.findViewById(R.id.checkBox));
		if (add_contact != null) {
			add_contact.setChecked(!add_contact.isChecked());
		}
	}

}
