/*
 * Sorts incoming push broadcasts: the test broadcast is only logged and registration results are
 * dropped. Every other intent is handed, with the same context, to
 * LocalNotificationReceiver.onReceive.
 */
package jp.co.quavilix.asdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * GCMのプッシュ通知 (TestBroadcast のテストメッセージも受け取る)
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Debug.LogDebug("GcmBroadcastReceiver.onReceive: " + intent.getExtras());

		// A missing type extra reads as 0, so ordinary messages pass this test.
		if (intent.getIntExtra("type", 0) == 9999) {
			// TestBroadcast
			Debug.LogInfo("test: " + intent.getStringExtra("test"));
			return;
		}
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			return;
		}
		// メッセージは status, main, sub, primary_key を持つ通知として表示する
		new LocalNotificationReceiver().onReceive(context, intent);
	}
}
