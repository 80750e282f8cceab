/*
 * Turns a scheduled broadcast into a status-bar notification. It reads the "status", "main" and
 * "sub" text extras and uses the app's own launcher icon for both the small and the large icon. It
 * posts the notification under the "primary_key" extra, so a later one with the same key replaces
 * it. Tapping it brings MainActivity forward.
 */
package jp.co.quavilix.asdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

/**
 * ローカル通知
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.LogDebug("LocalNotificationReceiver.onReceive");

        String statusText;
        String mainText;
        String subText;
        int primaryKey;

        statusText = intent.getStringExtra("status");
        mainText = intent.getStringExtra("main");
        subText = intent.getStringExtra("sub");

        // Primary-Keyを取得 (同じ値の通知は上書きされる)
        primaryKey = intent.getIntExtra("primary_key", 0);

        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
        // CANCEL_CURRENT drops any earlier PendingIntent with request code 0 and builds a fresh
        // one.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        int notifyIconId;

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo;

        try {
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Without the application info there is no icon id, so nothing is posted.
            return;
        }

        notifyIconId = appInfo.icon;

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), notifyIconId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent);
        builder.setTicker(statusText);
        builder.setSmallIcon(notifyIconId);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle(mainText);
        builder.setContentText(subText);
        builder.setWhen(System.currentTimeMillis());
        // Uses the device's default sound, vibration and light pattern.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // Removes the notification once the user taps it.
        builder.setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(primaryKey, builder.build());
    }
}
