package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's licensing service interface, which is not served; calls stay
 * within the process.
 */
public interface ILicensingService extends IInterface {
	void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

	abstract class Stub extends Binder implements ILicensingService {
		public static ILicensingService asInterface(IBinder binder) {
			return (ILicensingService) binder;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
