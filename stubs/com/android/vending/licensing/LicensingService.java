package com.android.vending.licensing;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's licensing service and Google's licensing server, which can't be
 * had here. It holds no key, so it always refuses: NOT_LICENSED, with the signed data built from
 * the request and an empty signature.
 */
public class LicensingService extends Service {
	public static final int NOT_LICENSED = 0x1;

	@Override
	public IBinder onBind(Intent intent) {
		return new ILicensingService.Stub() {
			@Override
			public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
				int versionCode;
				try {
					versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					versionCode = 0;
				}
				listener.verifyLicense(NOT_LICENSED, NOT_LICENSED + "|" + nonce + "|" + packageName + "|" + versionCode, "");
			}
		};
	}
}
