/*
 * Thin wrappers over android.util.Log that tag every verbose, error and debug message with one
 * fixed tag.
 */
package me.calnelia.mobile.util;

public class Log {
	public static final String LOGTAG = "yxt";

	public static void v(String message) {
		android.util.Log.v(LOGTAG, message);
	}

	public static void e(String message) {
		android.util.Log.e(LOGTAG, message);
	}

	public static void d(String message) {
		android.util.Log.d(LOGTAG, message);
	}

}
