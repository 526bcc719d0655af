/*
 * Static helpers used across the app: an MD5 hex digest, external storage checks, a phone-number
 * pattern, the package version code, network state, and vibrate or notification-sound alerts. Each
 * method stands alone with no shared state.
 */
package me.calnelia.mobile.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class Util {

	/**
	 * Hashes the string's default-charset bytes. Signum 1 makes the digest positive, so the hex
	 * has no minus sign; it is padded to 32 digits, keeping the digest's leading zeros.
	 */
	public static String md5(String string) {

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		digest.update(string.getBytes(), 0, string.getBytes().length);
		String md5 = String.format("%032x", new BigInteger(1, digest.digest()));
		return md5;
	}

	public static String getSdPath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only or absent card returns false.
	 */
	public static Boolean hasSDCard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}

		return false;
	}

	/**
	 * Requires a leading 1 and then 10 or 11 digits, so 11 or 12 digits in all; 13812345678
	 * matches, 2381234567 does not.
	 */
	public static Boolean checkPhoneNumber(String phoneNumber) {
		return Pattern.matches("^1[0-9]{10,11}$", phoneNumber);
	}

	/**
	 * Returns the versionCode as a string, falling back to "1" if the package lookup fails.
	 */
	public static String getVersion(Context ctx) {
		int curVersion = 1;
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			curVersion = pinfo.versionCode;
		} catch (Exception e) {
			Log.e("error to get version of application");
			e.printStackTrace();
		}

		return String.valueOf(curVersion);
	}

	/**
	 * Returns true only when an active network exists and reports CONNECTED; a missing manager or
	 * any exception gives false.
	 */
	public static boolean isConnected(Context ctx) {
		try {
			ConnectivityManager conn = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn != null) {
				NetworkInfo info = conn.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("error to check net is connected");
		}

		return false;
	}

	/**
	 * Duration is in milliseconds; NoteService passes 300.
	 */
	public static void Vibrate(int milliseconds, Context context) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}

	/**
	 * Plays the default notification sound once, then releases the player. Any error is logged and
	 * swallowed so the caller carries on.
	 */
	public static void PlayAlarmRing(Context ctx) {
		Uri alarmRingUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			// The player is released when playback finishes, since no caller keeps a reference to
			// it.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.setDataSource(ctx, alarmRingUri);
			final AudioManager audioManager = (AudioManager) ctx
					.getSystemService(Context.AUDIO_SERVICE);
			// Stream type, looping and prepare are set only when the notification volume is
			// non-zero.
			if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mediaPlayer.setLooping(false);
				mediaPlayer.prepare();
			}
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("error to play alarm ring");
			mediaPlayer.release();
		}
	}

}
