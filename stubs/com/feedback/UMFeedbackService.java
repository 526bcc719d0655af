package com.feedback;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside feedback SDK, which is not rebuilt here: opening feedback is only
 * written to the log, and no reply ever arrives to be notified of.
 */
public class UMFeedbackService {
	public static void openUmengFeedbackSDK(Context context) {
		Log.i("UMFeedbackService", "feedback opened");
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}
