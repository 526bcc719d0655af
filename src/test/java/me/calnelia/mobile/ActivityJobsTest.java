/*
 * Robolectric tests of the activity features: Main's list, the CurrentActivity detail view,
 * replies, joining, and the organiser's participant screen. Before each test, the shared contacts
 * are added, and a fresh "me" and a fresh other user "老王" are registered with numbers built from a
 * counter. Activities are created straight through the app's Protocol with given credentials, so
 * they reach the screens only through the app's own syncing; that is why tests wait on counts
 * instead of asserting at once. Failure paths switch SERVER down and back up around a single
 * action.
 */
package me.calnelia.mobile;

import static me.calnelia.mobile.start.Host.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import me.calnelia.mobile.model.ActivityManager;
import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.protocol.Protocol;
import me.calnelia.mobile.start.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
	/**
	 * One day in milliseconds. The long factor makes the product long: 24 × 3600 × 1000 =
	 * 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Static so that each test in this class gets numbers no earlier test registered on the shared
	 * SERVER.
	 */
	private static int sUsers = 0;
	private final Host host = new Host();
	private final Setting setting = LaunchTest.setting();
	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
	private String[] other;
	private String me;

	@Before
	public void accounts() {
		CreateTest.addContacts(host);
		// For example, the first test gets sUsers 1, so "me" is 13700000001 and the other user is
		// 13600000001.
		me = "1370000" + String.format("%04d", ++sUsers);
		CreateTest.signIn(setting, "小明", me);
		other = SERVER.register("老王", "1360000" + String.format("%04d", sUsers));
	}

	private String create(String[] by, String title, long time, String... members) throws Exception {
		// The note "带伞" and location "公园" are fixed here, and later assertions rely on them.
		// members are phone numbers, and by supplies the creator's id and password.
		JSONObject r = app.getProtocol().createActivity(title, "带伞", time, Arrays.asList(members), "公园",
				0, 0, by[0], by[1]);
		return r.getString("activityId");
	}

	/**
	 * The signed-in user's credentials, as signIn stored them in Setting.
	 */
	private String[] mine() {
		return new String[] { setting.getUserId(), setting.getUserPwd() };
	}

	/** Creates one activity for tomorrow, then opens it from Main's list. */
	private String openTheOnlyActivity(String[] by, String title, String... members) throws Exception {
		// The list fills in only after Main syncs with the server, so the test waits for the one
		// row before clicking it.
		String id = create(by, title, System.currentTimeMillis() + DAY, members);
		openMain();
		host.waitFor(() -> list().getAdapter().getCount() == 1);
		open(0);
		return id;
	}

	private void openMain() {
		host.launch();
		host.advance(1600);
		host.settle();
	}

	private ListView list() {
		return host.top().findViewById(R.id.listView);
	}

	private View row(int position) {
		// A fresh view built with no view to reuse reflects the adapter's current data, even
		// though it is never attached to the list.
		return list().getAdapter().getView(position, null, list());
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		// Searches the top activity's whole window, not just its content view.
		return text(host.top().getWindow().getDecorView(), id);
	}

	private void click(int id) {
		host.top().findViewById(id).performClick();
		host.settle();
	}

	private void open(int position) {
		list().performItemClick(row(position), position, 0);
		host.settle();
	}

	/**
	 * Presses the positive button of the newest dialog, runs the main looper's posted work, then
	 * settles so any new screen comes to the top.
	 */
	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		host.settle();
	}

	@Test
	public void listShowsLatestFirstGreysThePastMarksMineAndCountsNews() throws Exception {
		long now = System.currentTimeMillis();
		// The past activity is created by me with no members; the future one is created by the
		// other user with me invited.
		String past = create(mine(), "上周的聚会", now - 7 * DAY);
		String invited = create(other, "下周的聚会", now + 7 * DAY, me);
		openMain();
		host.waitFor(() -> list().getAdapter().getCount() == 2);
		assertEquals(View.GONE, host.top().findViewById(R.id.layout_activity_tips).getVisibility());
		// Next week's activity comes first although it was created second. It is shown in black
		// with the organiser field hidden, because the other user organised it.
		assertEquals("下周的聚会", text(row(0), R.id.acitivty_brief_title));
		assertEquals(Color.BLACK, ((TextView) row(0).findViewById(R.id.acitivty_brief_title)).getCurrentTextColor());
		assertEquals(View.GONE, row(0).findViewById(R.id.acitivty_brief_organizer).getVisibility());
		assertEquals(0xff666666, ((TextView) row(1).findViewById(R.id.acitivty_brief_title)).getCurrentTextColor());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.acitivty_brief_organizer).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.acitivty_brief_new_notify).getVisibility());

		app.getActivityManager().addActivityNews(invited);
		app.getActivityManager().addActivityNews(invited);
		// Menu item 1 on Main reloads the list. The count is only checked to be at least 2 because
		// syncing may add news of its own, and the badge shows the exact count.
		shadowOf(host.top()).clickMenuItem(1);
		host.settle();
		int news = app.getActivityManager().getActivity(invited).getNewsCount();
		assertTrue(news >= 2);
		assertEquals(String.valueOf(news), text(row(0), R.id.acitivty_brief_new_notify));

		open(1);
		// Opening a row passes the activity's id to the detail screen in the "activityId" extra.
		assertEquals(past, host.top().getIntent().getStringExtra("activityId"));
		assertEquals("上周的聚会", text(R.id.text_title));
	}

	@Test
	public void withNoActivitiesTheTipShows() {
		openMain();
		host.settle();
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.layout_activity_tips).getVisibility());
	}

	@Test
	public void viewShowsTheSyncedActivityWithRepliesNewestFirst() throws Exception {
		long time = System.currentTimeMillis() + DAY;
		String id = create(other, "爬山", time, me);
		Protocol protocol = app.getProtocol();
		protocol.replyActivity(id, "老王", "早点到", other[0], other[1]);
		// The wait of more than a second gives the two replies distinct times, so their order can
		// be checked.
		Thread.sleep(1100);
		protocol.replyActivity(id, "老王", "带水", other[0], other[1]);
		openMain();
		ActivityManager manager = app.getActivityManager();
		// The activity is counted only once sync has stored it with a news count of 3.
		host.waitFor(() -> manager.getActivity(id) != null && manager.getActivity(id).getNewsCount() == 3);
		open(0);

		assertEquals(CurrentActivity.class, host.top().getClass());
		// Opening the detail view resets the activity's news count to zero.
		assertEquals(0, manager.getActivity(id).getNewsCount());
		assertEquals("小明", text(R.id.text_username));
		assertEquals("发起人:老王", text(R.id.text_organizer));
		// The shown time drops milliseconds. For example, a time of ...1234567 becomes ...1234000
		// before it is formatted as yyyy-MM-dd HH:mm.
		assertEquals("时间:" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(time / 1000 * 1000)),
				text(R.id.text_time));
		assertEquals("地点:公园", text(R.id.text_location));
		assertEquals("备注:带伞", text(R.id.text_note));
		assertEquals("已有1人确定参加。", text(R.id.text_join));
		ListView replies = host.top().findViewById(R.id.list_activity);
		// In this adapter the newest reply sits at position 2 and the older one at position 3.
		View newest = replies.getAdapter().getView(2, null, replies);
		assertEquals("老王: 带水", text(newest, R.id.text_reply_content));
		Spanned content = (Spanned) ((TextView) newest.findViewById(R.id.text_reply_content)).getText();
		ForegroundColorSpan author = content.getSpans(0, content.length(), ForegroundColorSpan.class)[0];
		// The first colour span covers only the author prefix "老王: ", so it ends at 4.
		assertEquals("老王: ".length(), content.getSpanEnd(author));
		assertEquals("老王: 早点到", text(replies.getAdapter().getView(3, null, replies), R.id.text_reply_content));

		// An id the server does not know gives the read-failure toast. Menu item 1 is then pressed
		// on that failed screen as well.
		Intent unknown = new Intent(app, CurrentActivity.class).putExtra("activityId", "a-unknown");
		CurrentActivity failed = Robolectric.buildActivity(CurrentActivity.class, unknown).setup().get();
		host.waitFor(() -> "读取活动信息失败了".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(failed).clickMenuItem(1);
		host.settle();
	}

	@Test
	public void replyIsSentStoredAndShownAndRetriedAfterAFailure() throws Exception {
		String id = openTheOnlyActivity(other, "打球", me);
		ListView replies = host.top().findViewById(R.id.list_activity);

		// Sending with an empty editor leaves the editor enabled, which means no send started.
		click(R.id.send_button);
		assertTrue(host.top().findViewById(R.id.embedded_text_editor).isEnabled());

		// The send fails while the server is down and a dialog appears. The server is back before
		// the dialog is confirmed, so the retry succeeds, clears the editor and adds the reply as
		// the third row.
		SERVER.setDown(true);
		((TextView) host.top().findViewById(R.id.embedded_text_editor)).setText("我来");
		click(R.id.send_button);
		host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		SERVER.setDown(false);
		confirm();
		host.waitFor(() -> text(R.id.embedded_text_editor).isEmpty());
		assertEquals(3, replies.getAdapter().getCount());
		assertEquals("小明: 我来", text(replies.getAdapter().getView(2, null, replies), R.id.text_reply_content));
		assertTrue(host.top().findViewById(R.id.embedded_text_editor).isEnabled());
		// The stored reply list holds the new reply at index 0.
		assertEquals("我来", app.getActivityManager().getActivity(id).getReplys().get(0).getReply());
	}

	@Test
	public void anInvitedMemberJoinsAndAFailureRevertsTheBox() throws Exception {
		String id = openTheOnlyActivity(other, "唱歌", me);
		host.waitFor(() -> host.top().findViewById(R.id.btn_join).isShown());
		CheckBox join = host.top().findViewById(R.id.btn_join);
		// An invited member gets the join box, but not the organiser's participant button.
		assertFalse(host.top().findViewById(R.id.btn_check_participants).isShown());

		join.performClick();
		// Joining raises the count from 1 to 2, and the box and the stored member state both show
		// joined.
		host.waitFor(() -> text(R.id.text_join).equals("已有2人确定参加。"));
		assertTrue(join.isChecked());
		assertTrue(app.getActivityManager().getActivity(id).getMe().getIsJoined());

		// Un-joining while the server is down shows a failure toast, puts the box back to checked,
		// and leaves the count at 2.
		SERVER.setDown(true);
		join.performClick();
		host.waitFor(() -> "小明的签到修改失败！".equals(ShadowToast.getTextOfLatestToast()));
		SERVER.setDown(false);
		assertTrue(join.isChecked());
		assertEquals("已有2人确定参加。", text(R.id.text_join));
	}

	@Test
	public void anActivityNotYetCachedIsShownFromTheServerAndCanBeJoined() throws Exception {
		// The activity is opened directly rather than from Main's list, so the view has to load it
		// from the server. Joining still stores it locally.
		String id = create(other, "看电影", System.currentTimeMillis() + DAY, me);
		Intent intent = new Intent(app, CurrentActivity.class).putExtra("activityId", id);
		CurrentActivity view = Robolectric.buildActivity(CurrentActivity.class, intent).setup().get();
		host.waitFor(() -> view.findViewById(R.id.btn_join).isShown());
		assertEquals("看电影", text(view.getWindow().getDecorView(), R.id.text_title));
		view.findViewById(R.id.btn_join).performClick();
		host.waitFor(() -> text(view.getWindow().getDecorView(), R.id.text_join).equals("已有2人确定参加。"));
		assertTrue(app.getActivityManager().getActivity(id).getMe().getIsJoined());
	}

	@Test
	public void theOrganiserChecksRenamesAndSharesParticipants() throws Exception {
		String id = openTheOnlyActivity(mine(), "开会", "13900000001", "13900000002");
		host.waitFor(() -> host.top().findViewById(R.id.btn_check_participants).isShown());
		click(R.id.btn_check_participants);
		assertEquals(CheckParticipants.class, host.top().getClass());
		ListView table = host.top().findViewById(R.id.list_table);
		String[] names = new String[3];
		// Participants are shown by their contact names, with the organiser first.
		for (int i = 0; i < 3; i++)
			names[i] = text(table.getAdapter().getView(i, null, table), R.id.text_participant_name);
		assertEquals(Arrays.asList("小明", "张三", "李四"), Arrays.asList(names));

		View lisi = table.getAdapter().getView(2, null, table);
		// Ticking 李四 disables sharing until the server answers, and the box stays checked
		// afterwards.
		lisi.findViewById(R.id.check_join).performClick();
		assertFalse(host.top().findViewById(R.id.btn_share).isEnabled());
		host.waitFor(() -> host.top().findViewById(R.id.btn_share).isEnabled());
		assertTrue(((CheckBox) lisi.findViewById(R.id.check_join)).isChecked());

		View zhang = table.getAdapter().getView(1, null, table);
		// The rename dialog stores "老张" as the member's display name.
		zhang.findViewById(R.id.btn_rename).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edit_rename)).setText("老张");
		confirm();
		ActivityManager manager = app.getActivityManager();
		assertEquals("老张", manager.getActivity(id).getMember("13900000001").getDisplayName());

		// Sharing returns to the detail view with a summary of the confirmed participants in the
		// reply editor.
		click(R.id.btn_share);
		assertEquals(CurrentActivity.class, host.top().getClass());
		assertEquals("已有2人确认参加：小明、李四", text(R.id.embedded_text_editor));
		assertEquals("已有2人确定参加。", text(R.id.text_join));
		// Joining 张三 directly on the server and then refreshing raises the count to 3. The local
		// display name "老张" survives the sync.
		app.getProtocol().setJoin(id, "13900000001", true, setting.getUserId(), setting.getUserPwd());
		shadowOf(host.top()).clickMenuItem(1);
		host.waitFor(() -> text(R.id.text_join).equals("已有3人确定参加。"));
		assertEquals("老张", manager.getActivity(id).getMember("13900000001").getDisplayName());
	}
}
