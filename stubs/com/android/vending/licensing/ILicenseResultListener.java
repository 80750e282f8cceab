package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the licensing service's result listener interface, which is not served; calls
 * stay within the process.
 */
public interface ILicenseResultListener extends IInterface {
	void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

	abstract class Stub extends Binder implements ILicenseResultListener {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
