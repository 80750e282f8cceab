/*
 * Exercises MainActivity and its helpers under Robolectric: device info, dialogs, local and push
 * notifications, background push registration, Play services checks, clipboard, a signature hash,
 * log switches, purchase results and the license check. Helpers launch the activity, drain the
 * main looper, poll for work done on other threads, search the shadow logs and fire the next
 * scheduled alarm. The license tests call device() before launch, so that binding the licensing
 * intent connects to the given binder in process.
 */
package jp.co.quavilix.asdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.LicensingService;
import com.google.android.gms.common.ConnectionResult;

import java.util.function.BooleanSupplier;

import jp.co.quavilix.asdk.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The one application that every test and helper reads system services from.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private MainActivity launch() {
		// setup drives the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void idle() {
		// Runs the tasks already queued on the main looper, so posted UI work and broadcasts take
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work done on other threads). */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, before the final assert fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static boolean logged(String tag, String text) {
		// Substring match against every message logged under that tag.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	/** Fires the next alarm and returns how many seconds ahead it was set. */
	private long fireAlarm() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// Milliseconds to whole seconds; an alarm set 60000 ms ahead, less the few milliseconds
		// the test has taken, rounds to 60.
		long seconds = Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0);
		// Sending the PendingIntent delivers its broadcast, and idle lets the receiver run.
		alarm.operation.send();
		idle();
		return seconds;
	}

	private Notification notification(int id) {
		// Null when no notification with that id was posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void startKeepsActivityVersionAndAndroidId() {
		// Set before launch so that the started activity finds it.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		MainActivity activity = launch();
		assertSame(activity, MainActivity.currentActivity);
		assertEquals("1.0.0", MainActivity.GetApplicationVersion());
		assertEquals("a1b2c3", MainActivity.GetDeviceUniqueId());
	}

	@Test
	public void uniqueIdFallsBackToDeviceIdThenEmpty() {
		launch();
		// With neither ANDROID_ID nor a device id, the id is empty; after the telephony device id
		// is set, a new launch returns it.
		assertEquals("", MainActivity.GetDeviceUniqueId());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		launch();
		assertEquals("358240051111110", MainActivity.GetDeviceUniqueId());
	}

	@Test
	public void deviceInfo() {
		launch();
		assertEquals(Build.VERSION.RELEASE, MainActivity.GetOsVersion());
		assertEquals(Build.MODEL, MainActivity.GetDeviceName());
		// Robolectric's default locale gives en_US.
		assertEquals("en_US", MainActivity.GetLocale());
	}

	@Test
	public void indicatorShowsOnceUncancellableAndHides() {
		MainActivity activity = launch();
		// Logging on, so that the Already show and Already hide messages reach ShadowLog.
		Debug.EnableLog(true);
		activity.ShowIndicator();
		// A second show while the indicator is up must only log.
		activity.ShowIndicator();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Not cancelable, so back cannot dismiss the indicator.
		assertFalse(shadowOf(dialog).isCancelable());
		assertTrue(logged("asdk", "ShowIndicator : Already show"));
		activity.HideIndicator();
		activity.HideIndicator();
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(logged("asdk", "HideIndicator : Already hide"));
	}

	@Test
	public void alertDialog() {
		MainActivity activity = launch();
		activity.ShowAlertDialog("Title", "Body", "OK");
		// Requested while the first alert is still up; index 0 keeps the first alert's text, and
		// the latest dialog holds the second.
		activity.ShowAlertDialog("Second", "Next", "Yes");
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(dialog.isShowing());
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Body", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Next", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void localNotifyFiresIntoReceiver() throws Exception {
		launch().LocalNotify("status", "main", "sub", 60);
		// Fired 60 seconds ahead; its broadcast posts notification id 0.
		assertEquals(60, fireAlarm());
		Notification n = notification(0);
		assertEquals("status", n.tickerText.toString());
		assertEquals("main", shadowOf(n).getContentTitle().toString());
		assertEquals("sub", shadowOf(n).getContentText().toString());
		// Sound, vibration and lights are all on.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
		assertEquals(app.getApplicationInfo().icon, n.icon);
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void testLocalNotifyIn3Seconds() throws Exception {
		launch().TestLocalNotify("status", "main");
		// Scheduled 3 seconds ahead, with no sub text, so the content text is empty.
		assertEquals(3, fireAlarm());
		assertEquals("main", shadowOf(notification(0)).getContentTitle().toString());
		assertEquals("", shadowOf(notification(0)).getContentText().toString());
	}

	@Test
	public void testBroadcastFiresIntoGcmReceiver() throws Exception {
		Debug.EnableLog(true);
		launch().TestBroadcast();
		// The alarm delivers the test broadcast to GcmBroadcastReceiver, which logs its test
		// extra.
		assertEquals(3, fireAlarm());
		assertTrue(logged("asdk", "test: TEST VALUE"));
	}

	@Test
	public void pushMessageIsNotifiedRegistrationIsNot() {
		// A registration result posts nothing.
		new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "id"));
		assertNull(notification(0));
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("status", "s").putExtra("main", "m").putExtra("sub", "b").putExtra("primary_key", 5);
		new GcmBroadcastReceiver().onReceive(app, message);
		assertEquals("m", shadowOf(notification(5)).getContentTitle().toString());
		assertEquals("b", shadowOf(notification(5)).getContentText().toString());
	}

	@Test
	public void registerGivesIdAndEmptySenderGivesNone() throws Exception {
		MainActivity activity = launch();
		// register refuses an empty sender id with an IOException, so no registration id is kept.
		activity.RegisterInBackground("");
		// Registration runs on another thread, so poll until the activity reports it finished.
		await(() -> !activity.isRegisterInBackground());
		assertNull(activity.GetGcmRegisterId());

		activity.RegisterInBackground("1234567890");
		// The sender id is stored at once, before the background work ends.
		assertEquals("1234567890", MainActivity.GetSenderId());
		await(() -> !activity.isRegisterInBackground());
		assertNotNull(activity.GetGcmRegisterId());

		activity.UnregisterInBackground();
		// Unregistering clears the stored sender id.
		assertEquals("", MainActivity.GetSenderId());
	}

	@Test
	public void playServicesMissingThenInstalled() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// No com.google.android.gms package is installed, so the status is SERVICE_MISSING and the
		// error dialog is pending.
		assertFalse(activity.CheckPlayServices());
		assertEquals(ConnectionResult.SERVICE_MISSING, activity.getGpdsAvailablityStatus());
		assertTrue(activity.isGpdsDialogActive());
		// a second check while the dialog is up neither shows another nor finishes the activity
		assertFalse(activity.CheckPlayServices());
		assertFalse(activity.isFinishing());
		// The dialog shows only after queued work runs, hence the polling.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Cancelling runs the dialog's cancel listener, which clears the active flag.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertFalse(activity.isGpdsDialogActive());

		activity.setGpdsDialogActive(true);
		// A flag left set by hand is cleared when the activity resumes.
		controller.pause().resume();
		assertFalse(activity.isGpdsDialogActive());

		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Installing the package makes the availability check return SUCCESS.
		shadowOf(app.getPackageManager()).installPackage(gms);
		assertTrue(activity.CheckPlayServices(false));
		assertEquals(ConnectionResult.SUCCESS, activity.getGpdsAvailablityStatus());
	}

	@Test
	public void playServicesSyncShowsDialogAndFreesFlag() {
		MainActivity activity = launch();
		// This variant shows its dialog at once and leaves the active flag clear.
		assertFalse(activity.CheckPlayServices(false));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isGpdsDialogActive());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void clipboard() {
		launch().SetTextToClipboard("label", "text");
		ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		assertEquals("label", clip.getDescription().getLabel().toString());
		assertEquals("text", clip.getItemAt(0).getText().toString());
	}

	@Test
	public void blakeOfSignature() {
		// Given the signing signature before launch, so the hash is built from it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0102abcd") };
		MainActivity activity = launch();
		// A 32-byte digest, which is 64 hex characters.
		activity.setBlakeLength(32);
		String unsalted = activity.blake();
		activity.setBlakeSalt("salt");
		// Python: blake2b((blake2b(b"0102abcd", digest_size=32).hexdigest() + "salt").encode(), digest_size=32)
		assertEquals("9e07d09dab0c40bef9a9fac4a9af693f773278d651cb847516504336fd2af5eb", activity.blake());
		// An explicit salt gives the same hash as a salt set beforehand.
		assertEquals(activity.blake(), activity.blake("salt"));
		assertNotEquals(unsalted, activity.blake());
	}

	@Test
	public void logSwitch() {
		Intent cancelled = new Intent().putExtra("RESPONSE_CODE", 1);
		// One switch drives the Debug, BillingManager and IabHelper logs together.
		MainActivity.EnableLog(true);
		Debug.LogInfo("on");
		// Response code 1 takes IabHelper's cancelled branch.
		BillingManager.GetInstance().onActivityResult(1999, Activity.RESULT_CANCELED, cancelled);
		assertTrue(logged("asdk", "on"));
		assertTrue(logged("BillingManager", "onActivityResult"));
		assertTrue(logged("IabHelper", "cancelled"));

		MainActivity.EnableLog(false);
		// Cleared so that only messages written after the switch-off count.
		ShadowLog.clear();
		Debug.LogInfo("off");
		BillingManager.GetInstance().onActivityResult(1999, Activity.RESULT_CANCELED, cancelled);
		assertTrue(ShadowLog.getLogsForTag("asdk").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("BillingManager").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("IabHelper").isEmpty());
	}

	@Test
	public void purchaseResults() {
		MainActivity activity = launch();
		MainActivity.EnableLog(true);
		activity.onActivityResult(1999, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertTrue(logged("IabHelper", "Purchase cancelled: 1"));
		// Code 6 is neither OK nor cancel, so the result is logged as failed.
		activity.onActivityResult(1999, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertTrue(logged("IabHelper", "Purchase failed: 6"));

		// paid: only a test hands in the store's OK answer
		activity.onActivityResult(1999, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem\"}").putExtra("INAPP_DATA_SIGNATURE", "sig"));
		// The purchase branch needs both the data and the signature strings.
		assertTrue(logged("IabHelper", "Purchase: {\"productId\":\"gem\"} signature: sig"));

		// no purchase result: not handled, so MainActivity passes it to super
		assertFalse(BillingManager.GetInstance().onActivityResult(1999, Activity.RESULT_OK, null));
		// Must not throw when the result is handed to super.
		activity.onActivityResult(1999, Activity.RESULT_OK, null);
		// other request codes are dropped
		ShadowLog.clear();
		// Request code 1000 never reaches BillingManager, so nothing is logged under its tag.
		activity.onActivityResult(1000, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertTrue(ShadowLog.getLogsForTag("BillingManager").isEmpty());
	}

	//----------------------------------------------------------
	// LVL

	private void device(boolean googleAccount, IBinder licensingService) {
		if (googleAccount) {
			// A com.google account, which the license check needs before it asks anything.
			shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		}
		if (licensingService != null) {
			// The same intent that MyLc binds: the interface's class name as action, limited to
			// the com.android.vending package.
			Intent intent = new Intent(ILicensingService.class.getName()).setPackage("com.android.vending");
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName("com.android.vending", LicensingService.class.getName()), licensingService);
		}
	}

	@Test
	public void lvlIsRefusedByLicensingService() {
		// The binder that LicensingService returns, which refuses every request.
		device(true, Robolectric.setupService(LicensingService.class).onBind(null));
		MainActivity activity = launch();
		assertFalse(activity.isLvlReceived());
		// Before any check, the result reads -1 and the signed data is empty.
		assertEquals(-1, activity.getLvlResult());
		assertEquals("", activity.getLvlSignedData());

		activity.SetLvlDebugLogEnabled(true);
		assertTrue(activity.isLvlDebugLogEnabled());
		// Nonce 42; the bind connects while the looper idles, and the request follows.
		assertTrue(activity.lvl(42));
		idle();
		assertTrue(activity.isLvlReceived());
		assertEquals(LicensingService.NOT_LICENSED, activity.getLvlResult());
		// The response code, nonce, package and version code, joined with |.
		assertEquals("1|42|" + app.getPackageName() + "|1", activity.getLvlSignedData());
		assertEquals("", activity.getLvlSignature());
		assertTrue(logged("LVL", "checkLicense: 42"));

		// Closing returns the values to their state before any check.
		activity.closeLvl();
		assertFalse(activity.isLvlReceived());
		assertEquals(-1, activity.getLvlResult());
		assertEquals("", activity.getLvlSignature());
	}

	@Test
	public void lvlWithoutAccountOrService() {
		MainActivity activity = launch();
		// No account, so nothing is asked and the no-accounts flag is set.
		assertFalse(activity.lvl());
		assertTrue(activity.isLvlNoAccounts());
		activity.closeLvl();

		device(true, null);
		// An account but no registered service: the connection brings no binder, and the check
		// ends excepted without an answer.
		activity.lvl(true);
		idle();
		assertTrue(activity.isLvlExcepted());
		assertFalse(activity.isLvlReceived());
	}

	/** A service that could not reach the server the first time it is asked. */
	private static class UnreachableOnce extends ILicensingService.Stub {
		/**
		 * Counts requests, so only the first one gets the server error.
		 */
		int calls = 0;

		@Override
		public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws android.os.RemoteException {
			// 0x101 is MyLc's ERROR_CONTACTING_SERVER; later calls answer NOT_LICENSED, and all of
			// them answer with empty data.
			listener.verifyLicense(calls++ == 0 ? 0x101 : LicensingService.NOT_LICENSED, "", "");
		}
	}

	@Test
	public void lvlAutoRetry() {
		UnreachableOnce service = new UnreachableOnce();
		device(true, service);
		MainActivity activity = launch();
		activity.lvl(7, true);
		idle();
		// With auto-retry on, the error is asked again, making two calls.
		assertEquals(2, service.calls);
		assertEquals(LicensingService.NOT_LICENSED, activity.getLvlResult());
		activity.closeLvl();

		// Reset so that the first answer is the error again.
		service.calls = 0;
		activity.lvl(7, false);
		idle();
		// With auto-retry off, the error code itself becomes the result.
		assertEquals(0x101, activity.getLvlResult());
	}
}
