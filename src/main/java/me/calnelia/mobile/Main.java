/*
 * Shows the user's activity list behind a splash screen and keeps it in step with the server. On
 * each resume a ViewUpdater first shows the locally stored activity ids, sorted by time. It then
 * posts SPLASH_OVER so the handler can leave the splash or send the user to the guide or
 * phone-binding screen. After that it syncs the remote list and each missing activity, blocking on
 * a semaphore that the sync callbacks release, and shows the list again. At launch it also fetches
 * server push messages, which can show a toast, a dialog, or an update prompt that downloads and
 * installs an APK.
 */
package me.calnelia.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import me.calnelia.mobile.model.Activity;
import me.calnelia.mobile.model.ActivityManager;
import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.service.NoteService;
import me.calnelia.mobile.util.Util;

import org.apache.http.NameValuePair;

public class Main extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Message id that ViewUpdater posts once the local list is shown; the handler then decides
	 * where the user goes from the splash.
	 */
	private static final int SPLASH_OVER = 100;
	Handler mHandler;
	ActivityListAdapter mActivityListAdapter;
	ActivityManager mActivityManager;
	/**
	 * Set once in onCreate; ViewUpdater subtracts it from the current time so the splash lasts
	 * about one second from launch.
	 */
	long mLaunchTime;

	/**
	 * Becomes true on the first pause, so later resumes hide the splash at once instead of waiting
	 * for SPLASH_OVER.
	 */
	boolean mIsResume = false;

	private LinearLayout mLayoutActivityTips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoadLayout(R.layout.activity_list);

		mLaunchTime = System.currentTimeMillis();
		mActivityManager = ((MyApp) getApplicationContext())
				.getActivityManager();
		final Setting setting = ((MyApp) getApplicationContext()).getSetting();

		// Created on the main thread, so handleMessage runs on the UI thread. The checks run in
		// order: an unfinished guide opens NoviceGuide, then an empty phone number opens
		// BindCellphone, otherwise the splash gives way to the list. Both launches use the binding
		// request code, so onActivityResult handles either one.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == SPLASH_OVER) {

					if (!setting.isFinishGuide()) {

						Intent intent = new Intent(Main.this, NoviceGuide.class);
						startActivityForResult(intent,
								BindCellphone.REQUEST_CODE_BIND_CELLPHONE);
					} else if (setting.getPhoneNumber().equals("")) {
						Intent intent = new Intent(Main.this,
								BindCellphone.class);
						startActivityForResult(intent,
								BindCellphone.REQUEST_CODE_BIND_CELLPHONE);
					} else {
						findViewById(R.id.layout_splash).setVisibility(
								View.GONE);
						findViewById(R.id.layout_activity_list).setVisibility(
								View.VISIBLE);
					}
				}
			}
		};
		// initBinds must run before any ViewUpdater publishes, because updateData uses the adapter
		// and mLayoutActivityTips; the first updater starts in onResume, which follows onCreate.
		initBinds();
		checkBootPush();
		startService(new Intent(this, NoteService.class));

		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);

		UMFeedbackService
				.enableNewReplyNotification(this, NotificationType.AlertDialog);
		MobclickAgent.updateOnlineConfig(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Each resume starts a new ViewUpdater, and each one has its own semaphore and sync list.
		new ViewUpdater().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		if (mIsResume) {
			findViewById(R.id.layout_splash).setVisibility(View.GONE);
			findViewById(R.id.layout_activity_list).setVisibility(View.VISIBLE);
		}
		// getService returns whatever NoteService last registered through setService, so it can be
		// null here; then no notification is cleared.
		NoteService service = ((MyApp) getApplicationContext()).getService();
		if (service != null)
			service.clearNotification();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mIsResume = true;
	}

	private void initBinds() {
		// The adapter starts with an empty id list and is filled only through updateData.
		mActivityListAdapter = new ActivityListAdapter(new ArrayList<String>(),
				((MyApp) getApplicationContext()).getSetting().getUserId());
		ListView list = (ListView) findViewById(R.id.listView);
		mLayoutActivityTips = (LinearLayout) findViewById(R.id.layout_activity_tips);
		list.setOnItemClickListener(this);
		list.setAdapter(mActivityListAdapter);
		findViewById(R.id.createNewActivity).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(Main.this, "按钮_新建活动");
						Intent intent = new Intent(Main.this, NewActivity.class);
						startActivity(intent);
					}
				});
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItem returns null for a position past the end of the current list, and then nothing
		// is opened.
		String activityId = mActivityListAdapter.getItem(position);
		if (activityId != null) {
			Intent intent = new Intent(this, CurrentActivity.class);
			intent.putExtra("activityId", activityId);
			startActivity(intent);
		}
	}

	@Override
	protected void onMenuRefresh() {
		new ViewUpdater().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than a successful bind from the guide or the binding screen, including
		// backing out with RESULT_CANCELED, exits the app.
		if (requestCode == BindCellphone.REQUEST_CODE_BIND_CELLPHONE
				&& resultCode != BindCellphone.RESULT_CODE_BIND_SUCCEED)
			exitApp();
		Log.d("back11", "back");
	}

	/**
	 * Fetches push pairs on a background thread, using the app version and user id, and handles
	 * them on the UI thread in order. A toast pair shows a long toast, a dialog pair shows its
	 * text with a dismiss button, and an update pair offers a download of the APK at its value.
	 * Other names are ignored, and a null result shows nothing.
	 */
	private void checkBootPush() {
		new AsyncTask<Void, Void, List<NameValuePair>>() {
			// These are fields because the update button reads updateValue when clicked; if
			// several update pairs arrive, every update button uses the last value assigned.
			String key, toastValue, dialogValue, updateValue;

			@Override
			protected List<NameValuePair> doInBackground(Void... params) {
				MyApp myApp = ((MyApp) getApplicationContext());
				return myApp.getProtocol().getBootPush(Util.getVersion(Main.this),
						myApp.getSetting().getUserId());
			}

			@Override
			protected void onPostExecute(List<NameValuePair> result) {
				if (result != null)
					for (NameValuePair np : result) {
						key = np.getName();
						if (key.equals("toast")) {
							toastValue = np.getValue();
							Toast.makeText(Main.this, toastValue,
									Toast.LENGTH_LONG).show();
						} else if (key.equals("dialog")) {
							dialogValue = np.getValue();
							// If showing this dialog throws, the exception is printed and the
							// remaining pairs are still handled.
							try {
								new AlertDialog.Builder(Main.this)
										.setMessage(
												dialogValue)
										.setNeutralButton(
												"确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dlg,
															int which) {
														dlg.dismiss();
													}
												}).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (key.equals("update")) {
							updateValue = np.getValue();
							new AlertDialog.Builder(Main.this)
									.setIcon(R.drawable.icon)
									.setTitle("版本更新")
									.setMessage(
											"有新版本发布,必须更新后才能继续使用,是否下载更新？")
									.setNeutralButton(
											"更新",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dlg,
														int which) {
													dlg.dismiss();
													installApk(updateValue);
												}
											}).show();
						}
					}
			}

		}.execute();
	}

	/**
	 * Without an SD card it only shows a toast. Otherwise a worker thread downloads the URI into
	 * the app file yxt.apk while a horizontal progress dialog tracks bytes written, then opens the
	 * package installer on that file.
	 */
	private void installApk(final String uri) {
		// A mutable holder lets the dialog listeners on the UI thread clear the flag that the
		// download thread reads, since captured locals must be final.
		class Signal {
			boolean Continue;
		}
		final Signal singnal = new Signal();
		singnal.Continue = true;
		if (!Util.hasSDCard()) {
			Toast.makeText(this, "由于SD卡暂时不可用,升级失败 -_-",
					Toast.LENGTH_SHORT).show();
		} else {
			// kept in the app's own files, where no other app can replace it before it is installed
			final String APKTEMP = getFileStreamPath("yxt.apk").getPath();
			final ProgressDialog mpDialog = new ProgressDialog(this);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mpDialog.setTitle("新版本");
			mpDialog.setIcon(R.drawable.icon);
			mpDialog.setMessage("正在下载新版本，请稍候");
			mpDialog.setProgress(0);
			mpDialog.setSecondaryProgress(0);
			mpDialog.setIndeterminate(false);
			mpDialog.setCancelable(true);
			// The button and any other cancel of the dialog, such as the back key since it is
			// cancelable, both clear the flag; the download loop checks it after each chunk.
			mpDialog.setButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					singnal.Continue = false;
					dialog.cancel();
				}
			});
			mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					singnal.Continue = false;
				}
			});

			Thread thread = new Thread() {
				public void run() {
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						URL url = new URL(uri);
						URLConnection conn = url.openConnection();
						// The content length becomes the dialog's max, so progress counts bytes; a
						// 2,048,000-byte file read in 10,240-byte chunks reaches the max after 200
						// chunks.
						int totalSize = conn.getContentLength();
						mpDialog.setMax(totalSize);
						is = conn.getInputStream();
						fos = openFileOutput("yxt.apk", MODE_WORLD_READABLE);
						byte buf[] = new byte[1024 * 10];
						int numread;
						int size = 0;
						// The loop ends when read returns -1 at end of stream.
						while ((numread = is.read(buf)) > 0) {
							size += numread;
							fos.write(buf, 0, numread);
							mpDialog.setProgress(size);
							// cancelled by the user: stop without installing
							if (!singnal.Continue)
								return;
						}
						mpDialog.dismiss();

						fos.close();
						is.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						me.calnelia.mobile.util.Log
								.e("error when download apk file");
						mpDialog.cancel();
						// a broken download is not installed
						return;
					} finally {
						try {
							if (fos != null)
								fos.close();
							if (is != null)
								is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// APKTEMP is the path of the same file that openFileOutput wrote, so the
					// install intent points at the finished download.
					File file = new File(APKTEMP);
					if (file.exists()) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setDataAndType(Uri.parse("file://" + APKTEMP),
								"application/vnd.android.package-archive");
						startActivity(i);
					}
				}
			};
			thread.start();
			mpDialog.show();
		}
	}

	/**
	 * Holds only activity ids; each row looks up its Activity in mActivityManager when drawn, so
	 * rows show the manager's current data.
	 */
	class ActivityListAdapter extends BaseAdapter {
		List<String> mActivityIdList;
		String mUserId;
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm");

		public ActivityListAdapter(List<String> list, String user_id) {
			mActivityIdList = list;
			mUserId = user_id;
		}

		/**
		 * Replaces the list, redraws, and shows the tips layout exactly when the new list is
		 * empty.
		 */
		public void updateData(List<String> list) {
			mActivityIdList = list;
			notifyDataSetChanged();
			if (getCount() == 0) {
				mLayoutActivityTips.setVisibility(View.VISIBLE);
			} else {
				mLayoutActivityTips.setVisibility(View.GONE);
			}
		}

		public int getCount() {
			return mActivityIdList.size();
		}

		public String getItem(int position) {
			return (position >= mActivityIdList.size()) ? null
					: mActivityIdList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A new row view gets its text views cached in a ViewHolder tag; reused views take them
		 * from the tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= mActivityIdList.size()) {
				return null;
			}
			Date now = new Date();
			View view = convertView;
			if (view == null) {
				view = View.inflate(Main.this, R.layout.activity_brief, null);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.title = (TextView) view
						.findViewById(R.id.acitivty_brief_title);
				viewHolder.time = (TextView) view
						.findViewById(R.id.acitivty_time);
				viewHolder.location = (TextView) view
						.findViewById(R.id.acitivty_location);
				viewHolder.new_notify = (TextView) view
						.findViewById(R.id.acitivty_brief_new_notify);
				viewHolder.organizer = (TextView) view
						.findViewById(R.id.acitivty_brief_organizer);

				view.setTag(viewHolder);
			}
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			Activity activity = mActivityManager
					.getActivity(mActivityIdList.get(position));

			if (activity == null) {
				return null;
			}

			viewHolder.title.setText(activity.getTitle());
			viewHolder.location.setText(activity.getLocation());
			Date activity_time = activity.getTime();
			viewHolder.time.setText(mSimpleDateFormat.format(activity_time));
			// Date.compareTo returns 1 only when now is later than the activity time, so past
			// activities get a grey title and current or future ones black.
			if (now.compareTo(activity_time) == 1) {
				viewHolder.title.setTextColor(0xff666666);

			} else {
				viewHolder.title.setTextColor(Color.BLACK);
			}
			if (activity.isOrganizer()) {
				viewHolder.organizer.setVisibility(View.VISIBLE);
			} else {
				viewHolder.organizer.setVisibility(View.GONE);
			}

			// The badge shows the news count and is hidden when it is zero.
			int newsCount = activity.getNewsCount();
			if (newsCount != 0) {
				viewHolder.new_notify.setVisibility(View.VISIBLE);
				viewHolder.new_notify.setText(String.valueOf(newsCount));
			} else
				viewHolder.new_notify.setVisibility(View.GONE);

			return view;
		}

		private class ViewHolder {
			public TextView title;
			public TextView time;
			public TextView location;
			public TextView new_notify;
			public TextView organizer;
		}
	}

	/**
	 * Runs a local-then-remote refresh of the list and receives the ActivityManager sync callbacks
	 * itself.
	 */
	class ViewUpdater extends AsyncTask<Boolean, Object, Void> implements
			ActivityManager.OnSyncActivityListListener,
			ActivityManager.OnSyncActivityListener {
		private static final int UPDATE_LOCAL = 2;
		private static final int UPDATE_REMOTE = 4;

		/**
		 * Starts at zero, so each acquire waits until a sync callback releases; every
		 * syncActivityList or syncActivity call is paired with one acquire.
		 */
		Semaphore mMutex = new Semaphore(0);

		private List<String> mSyncActivityIdList = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			synchronized (this) {
				List<String> activityIdList = mActivityManager
						.getActivityList();
				sortActivityIdList(activityIdList);
				publishProgress(UPDATE_LOCAL, activityIdList);

				// The delay targets one second after launch: 300 ms elapsed gives a 700 ms delay,
				// and over 1000 ms elapsed gives a negative delay, so the message is sent at once.
				long delayed = System.currentTimeMillis() - mLaunchTime;
				mHandler.sendEmptyMessageDelayed(SPLASH_OVER, 1000 - delayed);

				mActivityManager.syncActivityList(this);

				try {
					mMutex.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Only remote ids missing locally are fetched: local [a, b] and remote [b, c]
				// syncs only c.
				List<String> needSyncList = new ArrayList<String>();
				for (String activityId : mSyncActivityIdList) {
					if (!activityIdList.contains(activityId)) {
						needSyncList.add(activityId);
					}
				}

				for (String activityId : needSyncList) {
					mActivityManager.syncActivity(activityId, this);
					try {
						mMutex.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The list is read and sorted again so the newly synced activities appear in
				// order.
				activityIdList = mActivityManager.getActivityList();
				sortActivityIdList(activityIdList);
				publishProgress(UPDATE_REMOTE, activityIdList);

				return null;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// values[0] is the tag and values[1] the id list; both tags update the adapter the
			// same way.
			int ProgressTag = (Integer) values[0];
			List<String> activityIdList = (List<String>) values[1];

			switch (ProgressTag) {
			case UPDATE_LOCAL:
			case UPDATE_REMOTE:
				mActivityListAdapter.updateData(activityIdList);
				break;
			}
		}

		@Override
		public void onActivityListSynced(List<String> activityIds) {
			// A null list keeps the previous ids, empty at first, so nothing extra is synced, but
			// the release still ends the wait.
			if (activityIds != null) {
				mSyncActivityIdList = activityIds;
			}
			mMutex.release();
		}

		@Override
		public void onActivitySynced(String activityId, boolean syncSuccessed) {
			// Releases whether or not the sync succeeded, so the loop goes on to the next id
			// either way.
			mMutex.release();
		}

		private void sortActivityIdList(List<String> list) {
			ComparatorActivities comparator = new ComparatorActivities();
			Collections.sort(list, comparator);
		}
	}

	// Orders activity ids by activity time, latest first
	public class ComparatorActivities implements Comparator {
		/**
		 * Requires that each id maps to an activity with a time in mActivityManager; comparing the
		 * second time to the first gives the descending order.
		 */
		public int compare(Object arg0, Object arg1) {
			String activity_id0 = (String) arg0;
			String activity_id1 = (String) arg1;
			Activity activity0 = mActivityManager.getActivity(activity_id0);
			Activity activity1 = mActivityManager.getActivity(activity_id1);
			Date sort_time0 = activity0.getTime();
			Date sort_time1 = activity1.getTime();
			return sort_time1.compareTo(sort_time0);
		}
	}
}
