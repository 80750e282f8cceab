package jp.co.quavilix.asdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.LicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: a device with an ANDROID_ID and the licensing service stand-in starts
 * MainActivity, then prints what the game's scripts read first.
 * Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Intent licensing = new Intent(ILicensingService.class.getName()).setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(licensing,
				new ComponentName("com.android.vending", LicensingService.class.getName()),
				Robolectric.setupService(LicensingService.class).onBind(licensing));

		Robolectric.buildActivity(MainActivity.class).setup();

		System.out.println("GetApplicationVersion: " + MainActivity.GetApplicationVersion());
		System.out.println("GetOsVersion: " + MainActivity.GetOsVersion());
		System.out.println("GetDeviceName: " + MainActivity.GetDeviceName());
		System.out.println("GetDeviceUniqueId: " + MainActivity.GetDeviceUniqueId());
		System.out.println("GetLocale: " + MainActivity.GetLocale());
	}
}
