/*
 * Robolectric tests of creating an activity. They cover the NewActivity checks for required fields
 * and the date and time pickers, the SelectContacts list with its sorting, avatars and search, the
 * ShowSend confirmation, and the SMS invitations sent once the activity exists. Before each test,
 * seeded contacts are added, the user is signed in as ME, and the form is opened from Main. The
 * addContacts and signIn helpers are also used by ActivityJobsTest.
 */
package me.calnelia.mobile;

import static me.calnelia.mobile.start.Host.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import me.calnelia.mobile.model.Activity;
import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import contacts.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class CreateTest {
	/**
	 * Also the number of the contact "我", so the user's own number appears in the contact list.
	 */
	static final String ME = "13900000000";
	private final Host host = new Host();
	private final Setting setting = LaunchTest.setting();

	/** The same contacts in every test, since the app reads them once a process. */
	static void addContacts(Host host) {
		// Each row holds a raw contact id, a display name, a number and a sort key. The contact
		// with an empty number never shows in the list, as the names checks below show.
		Object[][] rows = { { 1L, "张三", "13900000001", "ZHANG 张 SAN 三" },
				{ 2L, "李四", "13900000002", "LI 李 SI 四" }, { 3L, "Bob", "13900000003", "Bob" },
				{ 4L, "我", ME, "WO 我" }, { 5L, "无号", "", "WU 无 HAO 号" } };
		for (Object[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("raw_contact_id", (Long) row[0]);
			values.put("display_name", (String) row[1]);
			values.put("data1", (String) row[2]);
			values.put("sort_key", (String) row[3]);
			host.contacts.insert(Uri.parse("content://com.android.contacts/data/phones"), values);
		}
		// Only raw contact 2, 李四, gets a photo. The avatar test expects it at list position 1.
		ContentValues photo = new ContentValues();
		photo.put("raw_contact_id", 2L);
		photo.put("mimetype", ContactsStandIn.MIMETYPE_PHOTO);
		photo.put("data15", new byte[] { 1, 2, 3 });
		host.contacts.insert(Uri.parse("content://com.android.contacts/data"), photo);
	}

	/**
	 * Registers the account on the server and stores it with the guide marked done and the phone
	 * bound, so a launch goes straight to Main.
	 */
	static void signIn(Setting setting, String name, String phone) {
		String[] account = SERVER.register(name, phone);
		setting.setFinishGuide();
		setting.setPhoneNumber(phone);
		setting.setUserName(name);
		setting.setUserId(account[0]);
		setting.setUserPwd(account[1]);
	}

	@Before
	public void openForm() {
		addContacts(host);
		signIn(setting, "小明", ME);
		host.launch();
		host.advance(1600);
		host.settle();
		click(R.id.createNewActivity);
		assertEquals(NewActivity.class, host.top().getClass());
	}

	private void click(int id) {
		host.top().findViewById(id).performClick();
		host.settle();
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private void type(int id, String value) {
		((TextView) host.top().findViewById(id)).setText(value);
	}

	/**
	 * Presses the dialog's positive button, runs the main looper's posted callbacks, then settles.
	 */
	private void confirm(DialogInterface dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		host.settle();
	}

	private void fillForm(String title) {
		type(R.id.edit_title, title);
		click(R.id.edit_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 4 sets May and the field shows 2030-05-01.
		date.updateDate(2030, 4, 1);
		confirm(date);
		click(R.id.edit_time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(18, 30);
		confirm(time);
		type(R.id.edit_site, "公园");
	}

	private ListView contactList() {
		return host.top().findViewById(R.id.contactList);
	}

	private void tick(String name) {
		ListView list = contactList();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items are HashMaps with the name under the Integer key 1. Clicking a row
			// toggles its selection, so ticking the same name twice clears it.
			if (name.equals(((HashMap<?, ?>) list.getAdapter().getItem(i)).get(1)))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		}
	}

	private String names() {
		StringBuilder names = new StringBuilder();
		// Joins the names with single spaces and trims the last one, giving strings such as "Bob
		// 李四 我 张三".
		for (int i = 0; i < contactList().getAdapter().getCount(); i++)
			names.append(((HashMap<?, ?>) contactList().getAdapter().getItem(i)).get(1)).append(' ');
		return names.toString().trim();
	}

	@Test
	public void emptyRequiredFieldsEachGiveTheirToast() {
		String[] toasts = { "活动需要一个主题", "还没有设置活动日期", "还没有设置活动时间", "还没有填写活动地点" };
		int[] fields = { R.id.edit_title, R.id.edit_date, R.id.edit_time, R.id.edit_site };
		for (int i = 0; i < fields.length; i++) {
			// On pass i the fields before i get "x" and the rest are left empty, so the expected
			// toast belongs to the first empty field. For example, at i = 2 the title and date are
			// filled, the time is empty, and the toast is "还没有设置活动时间".
			for (int j = 0; j < fields.length; j++)
				type(fields[j], j < i ? "x" : "");
			click(R.id.btn_create);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(NewActivity.class, host.top().getClass());
		}
	}

	@Test
	public void createInvitesAndShowsTheNewActivity() {
		// The long title lets the checks see that only its start is used in the message and the
		// title view, and that the SMS stays within 70 characters.
		fillForm("周末一起去公园野餐，记得带上吃的喝的还有相机，我们在南门集合然后一起出发");
		assertEquals("2030-05-01", text(R.id.edit_date));
		assertEquals("18:30", text(R.id.edit_time));
		click(R.id.btn_add_note);
		assertTrue(host.top().findViewById(R.id.layout_note).isShown());
		type(R.id.edit_note, "带伞");
		click(R.id.btn_create);

		assertEquals(SelectContacts.class, host.top().getClass());
		tick("张三");
		tick("我");
		click(R.id.btn_finish);

		assertEquals(ShowSend.class, host.top().getClass());
		assertTrue(text(R.id.namelist).contains("张三(13900000001)"));
		assertTrue(text(R.id.msgshow).startsWith("邀请您参加活动<周末一起去公园野餐"));
		// With the server down, the new activity still opens from local data, followed by a retry
		// dialog. Confirming after the server is back sends the invitation SMS.
		SERVER.setDown(true);
		click(R.id.btn_finish);

		CurrentActivity current = (CurrentActivity) host.top();
		assertTrue(text(R.id.text_title).startsWith("周末一起去公园野餐"));
		assertEquals("地点:公园", text(R.id.text_location));
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		SERVER.setDown(false);
		confirm(ShadowDialog.getLatestDialog());
		host.waitFor(() -> shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		host.settle();

		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault())
				.getLastSentTextMessageParams();
		assertEquals("13900000001", sms.getDestinationAddress());
		assertTrue(sms.getText().length() <= 70);
		// The SMS ends in "a", digits, "-" and four digits, and the activity id is "a" plus those
		// digits. For example, "...a17-1234" maps to "a17".
		assertTrue(sms.getText().matches(".*a\\d+-\\d{4}$"));
		Activity stored = ((MyApp) RuntimeEnvironment.getApplication()).getActivityManager().getActivity("a"
				+ sms.getText().replaceAll(".*a(\\d+)-\\d{4}$", "$1"));
		assertEquals("公园", stored.getLocation());
		assertEquals("带伞", stored.getNote());
		// The stored activity holds the invited member and is marked as organised by this user.
		assertTrue(stored.getMember("13900000001") != null && stored.isOrganizer());
		assertEquals(current, host.top());
		assertEquals("备注:带伞", text(R.id.text_note));
	}

	@Test
	public void contactsAreListedSortedWithAvatarsAndFiltered() {
		fillForm("聚餐");
		click(R.id.btn_create);
		// The order follows the sort keys Bob, LI, WO, ZHANG, and the contact without a number is
		// absent.
		assertEquals("Bob 李四 我 张三", names());
		ListView list = contactList();
		ImageView withPhoto = list.getAdapter().getView(1, null, list).findViewById(R.id.contactAvatar);
		ImageView without = list.getAdapter().getView(0, null, list).findViewById(R.id.contactAvatar);
		assertEquals(R.drawable.default_contact_avatar,
				shadowOf(((BitmapDrawable) without.getDrawable()).getBitmap()).getCreatedFromResId());
		assertNotEquals(R.drawable.default_contact_avatar,
				shadowOf(((BitmapDrawable) withPhoto.getDrawable()).getBitmap()).getCreatedFromResId());

		// Each search is paired with the names it should leave: initials, full pinyin, a Chinese
		// character, part of a number, and an empty search that restores the list. Filtering
		// finishes later, so each check waits.
		String[][] searches = { { "zs", "张三" }, { "lisi", "李四" }, { "三", "张三" }, { "0003", "Bob" },
				{ "", "Bob 李四 我 张三" } };
		for (String[] search : searches) {
			type(R.id.edit_search, search[0]);
			host.waitFor(() -> names().equals(search[1]));
		}

		tick("Bob");
		// The second tick clears the first, so finishing with nothing selected is refused with a
		// toast.
		tick("Bob");
		click(R.id.btn_finish);
		assertEquals("还没有选择要邀请的联系人", ShadowToast.getTextOfLatestToast());
		assertEquals(NewActivity.class, host.top().getClass());
		click(R.id.btn_create);
		// The toast is reset first, so a null result proves that cancelling shows none.
		ShadowToast.reset();
		click(R.id.btn_cancel);
		assertEquals(NewActivity.class, host.top().getClass());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutAnAccountCreatingAsksForBindingFirst() {
		// With no user id, finishing the invitation goes to BindCellphone. Cancelling there
		// returns to the form with a toast asking to bind first.
		setting.setUserId("");
		fillForm("聚餐");
		click(R.id.btn_create);
		tick("李四");
		click(R.id.btn_finish);
		assertEquals(BindCellphone.class, host.top().getClass());
		click(R.id.btn_cancel_bind);
		assertEquals("请务必先绑定手机再创建新活动", ShadowToast.getTextOfLatestToast());
		assertEquals(NewActivity.class, host.top().getClass());
	}

	@Test
	public void confirmingTheInvitationCanBeCancelled() {
		fillForm("聚餐");
		click(R.id.btn_create);
		tick("李四");
		click(R.id.btn_finish);
		// The confirmation lists each invitee as name(number). Cancelling returns to the form
		// without finishing it.
		assertEquals("李四(13900000002)", text(R.id.namelist));
		click(R.id.btn_cancel);
		assertEquals(NewActivity.class, host.top().getClass());
		assertFalse(host.top().isFinishing());
	}
}
