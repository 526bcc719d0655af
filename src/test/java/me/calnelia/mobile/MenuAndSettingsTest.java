/*
 * Robolectric tests of Main's options menu and the settings screens. Menu item 2 opens settings,
 * item 3 opens feedback and item 4 exits after a confirm. The settings tests cover saving the
 * alert type and opening the about screen, and another test covers a button whose icon is drawn
 * before its text. Setup stores a finished guide, a bound phone and a name, so each launch lands
 * on Main.
 */
package me.calnelia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.security.Permission;

import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.service.NoteService;
import me.calnelia.mobile.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest {
	private final Host host = new Host();
	private final Setting setting = LaunchTest.setting();

	@Before
	public void openMain() {
		setting.setFinishGuide();
		setting.setPhoneNumber("13800000000");
		setting.setUserName("小明");
		host.launch();
		host.advance(1600);
		host.settle();
		assertEquals(Main.class, host.top().getClass());
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private void click(int id) {
		host.top().findViewById(id).performClick();
		host.settle();
	}

	@Test
	public void headerShowsNameAndRefreshesOnResume() {
		assertEquals("小明", text(R.id.text_username));
		shadowOf(host.top()).clickMenuItem(2);
		host.settle();
		assertEquals(SettingManage.class, host.top().getClass());
		setting.setUserName("小红");
		// Finishing settings resumes Main, which rereads the name and shows the new one.
		host.top().finish();
		host.settle();
		assertEquals("小红", text(R.id.text_username));
	}

	@Test
	public void settingsShowAndSaveAlertType() {
		shadowOf(host.top()).clickMenuItem(2);
		host.settle();
		assertEquals("声音和震动", text(R.id.alertText));
		assertEquals("小明", text(R.id.displayName));
		assertEquals("13800000000", text(R.id.bindtext));

		// Choosing vibrate returns to settings, saves MSG_ALERT_TYPE_VIBRATE and updates the
		// label.
		click(R.id.msg_alert_type);
		assertEquals(SettingAlert.class, host.top().getClass());
		click(R.id.textVibrate);
		assertEquals(SettingManage.class, host.top().getClass());
		assertEquals(Setting.MSG_ALERT_TYPE_VIBRATE, setting.getAlertType());
		assertEquals("震动提醒", text(R.id.alertText));

		click(R.id.about);
		assertEquals(SettingAbout.class, host.top().getClass());
	}

	@Test
	public void feedbackOpensTheFeedbackService() {
		shadowOf(host.top()).clickMenuItem(3);
		// The feedback screen is detected only through the log line written under the
		// "UMFeedbackService" tag.
		assertTrue(ShadowLog.getLogsForTag("UMFeedbackService").stream()
				.anyMatch(log -> log.msg.equals("feedback opened")));
	}

	@Test
	public void exitAsksThenStopsServiceGoesHomeAndEnds() {
		Main main = (Main) host.top();
		shadowOf(main).clickMenuItem(4);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		SecurityManager before = System.getSecurityManager();
		// This manager allows everything except System.exit, which it turns into a
		// SecurityException carrying the status. The exit then ends the click instead of the test
		// run, and the old manager is put back in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			fail("the process should have ended");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// Both the service stop and the HOME intent are recorded before the exit call is reached.
		assertEquals(NoteService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		Intent home = shadowOf(main).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void iconButtonShowsItsIconBeforeItsText() {
		click(R.id.createNewActivity);
		TextView addNote = host.top().findViewById(R.id.btn_add_note);
		Spanned text = (Spanned) addNote.getText();
		assertEquals("@ 添加备注", text.toString());
		// The "@" placeholder at index 0 carries a single ImageSpan that starts there.
		ImageSpan[] icons = text.getSpans(0, 1, ImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals(0, text.getSpanStart(icons[0]));
	}
}
