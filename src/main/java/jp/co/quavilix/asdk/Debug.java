/*
 * Wraps android.util.Log under the tag asdk behind one static switch, which is off by default;
 * each level method writes only after EnableLog(true).
 */
package jp.co.quavilix.asdk;

import android.util.Log;

/**
 * ログ出力 (EnableLog(true) の間だけ android.util.Log に書く)
 */
public class Debug {
	private static final String TAG = "asdk";
	/**
	 * Static, so one switch covers every caller.
	 */
	private static boolean mEnabled = false;

	public static void EnableLog(boolean log) { mEnabled = log; }

	public static void LogDebug(String msg) { if (mEnabled) Log.d(TAG, msg); }
	public static void LogInfo(String msg) { if (mEnabled) Log.i(TAG, msg); }
	public static void LogWarning(String msg) { if (mEnabled) Log.w(TAG, msg); }
	public static void LogError(String msg) { if (mEnabled) Log.e(TAG, msg); }
}
