/*
 * Robolectric tests that drive the account screens through the app's own activities. They cover
 * binding a phone with an SMS code, the checks that reject bad names, numbers and codes,
 * unbinding, and renaming. Each test goes through host: launch, then advance 1600 ms to get past
 * the splash, then settle before reading host.top(). The checks then read what the app's Setting
 * stored and what the shared SERVER received. SERVER is static, so each test uses its own phone
 * number to keep server state apart.
 */
package me.calnelia.mobile;

import static me.calnelia.mobile.start.Host.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Host host = new Host();
	/**
	 * The application's live Setting, so values set here are the ones the app reads on launch and
	 * the ones it writes back.
	 */
	private final Setting setting = LaunchTest.setting();

	/**
	 * Acts on whatever activity is on top at the moment of the call. Unlike click it does not
	 * settle, because typing starts no new screen.
	 */
	private void type(int id, String text) {
		((TextView) host.top().findViewById(id)).setText(text);
	}

	/**
	 * Settling after the click lets any activity the click starts come to the top before the next
	 * findViewById.
	 */
	private void click(int id) {
		host.top().findViewById(id).performClick();
		host.settle();
	}

	private boolean shows(int id) {
		return host.top().findViewById(id).isShown();
	}

	/**
	 * Waits until the verification layout is shown, which is the sign that the code request went
	 * through. Later steps need that layout's fields to exist.
	 */
	private void requestCode(String name, String phone) {
		type(R.id.edit_name, name);
		type(R.id.edit_cellphone_number, phone);
		click(R.id.btn_bind_ok);
		host.waitFor(() -> shows(R.id.layout_verification));
	}

	/**
	 * With a bound phone the splash routes to Main, and menu item 2 there opens SettingManage, as
	 * MenuAndSettingsTest checks.
	 */
	private void openSettings() {
		host.launch();
		host.advance(1600);
		host.settle();
		shadowOf(host.top()).clickMenuItem(2);
		host.settle();
	}

	@Test
	public void bindingFromTheGuideStoresTheAccountAndPassesTheResultOn() {
		host.launch();
		host.advance(1600);
		host.settle();
		NoviceGuide guide = (NoviceGuide) host.top();
		// A negative x velocity pages forward. LaunchTest shows that three forward flings reach
		// the last page and a fourth finishes the guide into the binding screen.
		for (int i = 0; i < 4; i++)
			guide.onFling(null, null, -500, 0);
		host.settle();
		requestCode("小明", "13800000001");

		List<String> sms = SERVER.sms("13800000001");
		// Feeding the server's latest SMS for this number back in as an incoming message lets the
		// app fill in the code itself. The next lines check that the filled code is the one the
		// message carried.
		host.deliverSms("10690000", sms.get(sms.size() - 1));
		String code = ((TextView) host.top().findViewById(R.id.edit_verification_code)).getText().toString();
		assertTrue(sms.get(sms.size() - 1).contains("验证码是 " + code));
		click(R.id.btn_verification_ok);
		host.waitFor(() -> guide.isFinishing());

		assertEquals(BindCellphone.RESULT_CODE_BIND_SUCCEED, shadowOf(guide).getResultCode());
		assertEquals("小明", setting.getUserName());
		assertEquals("13800000001", setting.getPhoneNumber());
		// This relies on register returning the same id when the name and phone are already
		// registered, so it reads back the account the binding created.
		assertEquals(SERVER.register("小明", "13800000001")[0], setting.getUserId());
		assertTrue(setting.getUserPwd().length() > 0);
	}

	@Test
	public void badInputAndRefusedCodesGiveToastsAndStoreNothing() {
		setting.setFinishGuide();
		host.launch();
		host.advance(1600);
		host.settle();
		type(R.id.edit_name, "小明");
		// Ten digits starting with 2 are rejected as a phone number, and a one-character name is
		// rejected next. Neither attempt reaches the server, as the empty SMS list shows.
		type(R.id.edit_cellphone_number, "2380000000");
		click(R.id.btn_bind_ok);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(R.id.edit_name, "明");
		type(R.id.edit_cellphone_number, "13800000002");
		click(R.id.btn_bind_ok);
		assertEquals("真实的姓名有助于跟好友的联系", ShadowToast.getTextOfLatestToast());
		assertTrue(SERVER.sms("13800000002").isEmpty());

		requestCode("小明", "13800000002");
		// A three-digit code gets the toast with the full-width comma at once. The four-digit
		// wrong code below is only refused after a wait, with an ASCII-comma toast.
		type(R.id.edit_verification_code, "123");
		click(R.id.btn_verification_ok);
		assertEquals("验证码错误，请重新输入", ShadowToast.getTextOfLatestToast());
		String sent = SERVER.sms("13800000002").get(0);
		// Picks 1111 unless that is the code that was sent, so the entered code is sure to differ
		// from it.
		String wrong = sent.contains("验证码是 1111") ? "2222" : "1111";
		type(R.id.edit_verification_code, wrong);
		click(R.id.btn_verification_ok);
		host.waitFor(() -> "验证码错误,请重新输入".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(BindCellphone.class, host.top().getClass());
		// After refused codes the account fields keep their empty defaults.
		assertEquals("", setting.getUserId());
		assertEquals("", setting.getPhoneNumber());
	}

	@Test
	public void aBoundPhoneShowsItsNumberAndCanBeUnbound() {
		setting.setFinishGuide();
		// Presetting a bound phone makes the binding screen show the number and hide the bind
		// form.
		setting.setPhoneNumber("13800000003");
		setting.setUserId("u-old");
		openSettings();
		click(R.id.bindphone);
		assertEquals(View.GONE, host.top().findViewById(R.id.layout_bind_cellphone).getVisibility());
		assertEquals("13800000003", ((TextView) host.top().findViewById(R.id.text_cellphone_number)).getText().toString());
		// Cancelling from the bound state unbinds: it returns to settings, clears the phone and
		// user id, and the label changes to "暂未绑定".
		click(R.id.btn_cancel_bind);
		assertEquals(SettingManage.class, host.top().getClass());
		assertEquals("", setting.getPhoneNumber());
		assertEquals("", setting.getUserId());
		assertEquals("暂未绑定", ((TextView) host.top().findViewById(R.id.bindtext)).getText().toString());
	}

	@Test
	public void renameGoesToTheServerAndIsStored() {
		// A real server account is needed because the rename is sent with the stored id and
		// password.
		String[] account = SERVER.register("老名字", "13800000004");
		setting.setFinishGuide();
		setting.setPhoneNumber("13800000004");
		setting.setUserId(account[0]);
		setting.setUserPwd(account[1]);
		setting.setUserName("老名字");
		openSettings();

		click(R.id.changeName);
		// A one-character name is refused before any request is made.
		type(R.id.editName, "新");
		click(R.id.buttonOk);
		assertEquals("真实的姓名有助于跟好友的联系", ShadowToast.getTextOfLatestToast());

		// With the server down the app still returns to SettingManage, but shows the failure toast
		// and keeps the old name.
		SERVER.setDown(true);
		type(R.id.editName, "新名字");
		click(R.id.buttonOk);
		host.waitFor(() -> host.top() instanceof SettingManage);
		SERVER.setDown(false);
		assertEquals("修改姓名失败,请重试", ShadowToast.getTextOfLatestToast());
		assertEquals("老名字", setting.getUserName());

		click(R.id.changeName);
		type(R.id.editName, "新名字");
		click(R.id.buttonOk);
		host.waitFor(() -> host.top() instanceof SettingManage);
		assertEquals("新名字", setting.getUserName());
		assertEquals("新名字", ((TextView) host.top().findViewById(R.id.displayName)).getText().toString());
	}

	@Test
	public void renameWithoutAPhoneOffersBinding() {
		setting.setFinishGuide();
		// The phone must be set before launch so the splash routes to Main. It is cleared
		// afterwards so the rename finds no phone and offers binding in a dialog.
		setting.setPhoneNumber("13800000005");
		openSettings();
		setting.setPhoneNumber("");
		click(R.id.changeName);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the dialog click posted; settling then brings
		// BindCellphone to the top.
		shadowOf(Looper.getMainLooper()).idle();
		host.settle();
		assertEquals(BindCellphone.class, host.top().getClass());
	}
}
