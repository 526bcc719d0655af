package me.calnelia.mobile;

import static me.calnelia.mobile.start.Host.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.calnelia.mobile.model.Setting;
import me.calnelia.mobile.service.NoteService;
import me.calnelia.mobile.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static int sUsers = 0;
	private final Host host = new Host();
	private final Setting setting = LaunchTest.setting();
	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);
	private String[] other;
	private String me;
	private String otherPhone;
	private int rings = 0;
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void accounts() {
		me = "1350000" + String.format("%04d", ++sUsers);
		CreateTest.signIn(setting, "小明", me);
		otherPhone = "1340000" + String.format("%04d", sUsers);
		other = SERVER.register("老王", otherPhone);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
				RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			rings++;
			players.add(shadow);
		});
	}

	@After
	public void noBootMessages() {
		SERVER.setBootNotice("toast", null);
		SERVER.setBootNotice("dialog", null);
		SERVER.offerUpdate(0, null);
	}

	private void openMain() {
		host.launch();
		host.advance(1600);
		host.settle();
	}

	private String invite() throws Exception {
		return app.getProtocol().createActivity("唱歌", "", System.currentTimeMillis(), Arrays.asList(me), "KTV",
				0, 0, other[0], other[1]).getString("activityId");
	}

	private String notified() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		return all.isEmpty() ? null : shadowOf(all.get(0)).getContentText().toString();
	}

	private long vibrated() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void pushesSyncCountRingVibrateAndNotifyUntilMainResumes() throws Exception {
		openMain();
		assertTrue(host.services().get(0) instanceof NoteService);
		String id = invite();
		host.waitFor(() -> "友聚有1条新消息".equals(notified()));
		assertEquals(1, rings);
		assertEquals(300, vibrated());
		assertEquals("唱歌", app.getActivityManager().getActivity(id).getTitle());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(Main.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		app.getProtocol().replyActivity(id, "老王", "快来", other[0], other[1]);
		host.waitFor(() -> "友聚有2条新消息".equals(notified()));
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals(2, app.getActivityManager().getActivity(id).getNewsCount());

		shadowOf(host.top()).clickMenuItem(2);
		host.settle();
		host.top().finish();
		host.settle();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		app.getProtocol().setJoin(id, otherPhone, false, other[0], other[1]);
		host.waitFor(() -> "友聚有1条新消息".equals(notified()));
	}

	@Test
	public void theAlertTypeDecidesRingAndVibration() throws Exception {
		openMain();
		int[][] cases = { { Setting.MSG_ALERT_TYPE_SOUND, 1, 0 }, { Setting.MSG_ALERT_TYPE_VIBRATE, 0, 1 },
				{ Setting.MSG_ALERT_TYPE_SOUND_VIBRATE, 1, 1 }, { Setting.MSG_ALERT_TYPE_NONE, 0, 0 } };
		for (int[] c : cases) {
			setting.setAlertType(c[0]);
			rings = 0;
			((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1);
			int before = shadowOf(notifications).getAllNotifications().size();
			invite();
			host.waitFor(() -> notified() != null && shadowOf(notifications).getAllNotifications().size() >= before
					&& ShadowLog.getLogsForTag("yxt").stream().anyMatch(l -> l.msg.startsWith("return {\"invite\"")));
			host.advance(1000);
			assertEquals(c[1], rings);
			assertEquals(c[2] == 1 ? 300 : 1, vibrated());
			for (ShadowMediaPlayer player : players)
				assertEquals(ShadowMediaPlayer.State.END, player.getState());
			ShadowLog.clear();
		}
	}

	@Test
	public void withoutAUserIdTheServiceDoesNotPoll() {
		setting.setUserId("");
		ShadowLog.clear();
		openMain();
		host.advance(3000);
		assertTrue(host.services().get(0) instanceof NoteService);
		assertFalse(ShadowLog.getLogsForTag("yxt").stream().anyMatch(l -> l.msg.contains("getPush")));
	}

	@Test
	public void bootCompletedStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		assertTrue(host.services().get(0) instanceof NoteService);
	}

	@Test
	public void bootNoticesShowAsToastAndDialog() {
		SERVER.setBootNotice("toast", "新年快乐");
		openMain();
		assertEquals("新年快乐", ShadowToast.getTextOfLatestToast());
		SERVER.setBootNotice("toast", null);
		SERVER.setBootNotice("dialog", "系统维护");
		host.top().finish();
		openMain();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("系统维护", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void anUpdateOfferDownloadsAndOpensTheInstaller() throws Exception {
		byte[] apk = "new version".getBytes();
		SERVER.offerUpdate(2, apk);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		openMain();
		host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("由于SD卡暂时不可用,升级失败 -_-", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		offer.show();
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.waitFor(() -> !host.outside.isEmpty());
		Intent install = host.outside.get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		File saved = new File(install.getData().getPath());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
		assertFalse(saved.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));

		SERVER.setDown(true);
		offer.show();
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.waitFor(() -> ShadowLog.getLogsForTag("yxt").stream().anyMatch(l -> l.msg.equals("error when download apk file")));
		SERVER.setDown(false);
		host.advance(500);
		assertEquals(1, host.outside.size());
	}
}
