package jp.co.quavilix.asdk;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: a device with an ANDROID_ID starts MainActivity, then prints what the
 * game's scripts read first.
 * Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

		Robolectric.buildActivity(MainActivity.class).setup();

		System.out.println("GetApplicationVersion: " + MainActivity.GetApplicationVersion());
		System.out.println("GetOsVersion: " + MainActivity.GetOsVersion());
		System.out.println("GetDeviceName: " + MainActivity.GetDeviceName());
		System.out.println("GetDeviceUniqueId: " + MainActivity.GetDeviceUniqueId());
		System.out.println("GetLocale: " + MainActivity.GetLocale());
	}
}
