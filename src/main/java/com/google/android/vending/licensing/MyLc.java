/*
 * Asks the licensing service, over a bound ServiceConnection, to check a package's license under a
 * nonce, and keeps the answer in fields that callers poll. check resets the flags and needs a
 * Google account. It then asks an already bound service at once, or binds and asks from
 * onServiceConnected. The listener stores the answer, or asks again with the same nonce on
 * ERROR_CONTACTING_SERVER while auto-retry is on, and finalize unbinds when a bind was made.
 */
package com.google.android.vending.licensing;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.security.SecureRandom;

/**
 * Play Store のライセンスサービスに、このアプリのライセンスを問い合わせる。
 * The answer arrives on the service's callback; poll isReceived() for it.
 */
public class MyLc implements ServiceConnection {
	private static final String TAG = "LVL";
	// サーバーに接続できなかった
	private static final int ERROR_CONTACTING_SERVER = 0x101;

	/**
	 * Static, so switching it affects every instance.
	 */
	private static boolean mDebugLog = false;

	private final String mPackageName;
	private boolean mAutoRetry = true;
	/**
	 * Kept for ask, so every retry sends the same nonce.
	 */
	private long mNonce;
	/**
	 * Non-null only after bindService succeeded; finalize unbinds through it.
	 */
	private Context mContext;
	/**
	 * Null until connected and again after a disconnect; while it is set, check asks without
	 * binding.
	 */
	private ILicensingService mService;

	private boolean mReceived = false;
	private boolean mExcepted = false;
	private boolean mNoAccounts = false;
	/**
	 * -1 until the first answer; check resets neither this nor the data fields, so older values
	 * stay visible until a new answer arrives.
	 */
	private int mReturnCode = -1;
	private String mSignedData = "";
	private String mSignature = "";

	private final ILicenseResultListener mListener = new ILicenseResultListener.Stub() {
		@Override
		public void verifyLicense(int responseCode, String signedData, String signature) {
			log("verifyLicense: " + responseCode);
			// Example: answers of ERROR_CONTACTING_SERVER and then NOT_LICENSED make two requests
			// and store NOT_LICENSED; with auto-retry off, ERROR_CONTACTING_SERVER itself is
			// stored.
			if (responseCode == ERROR_CONTACTING_SERVER && mAutoRetry) {
				ask();
				return;
			}
			mReturnCode = responseCode;
			mSignedData = signedData;
			mSignature = signature;
			// Set after the data fields, because this is the flag that pollers wait on.
			mReceived = true;
		}
	};

	public MyLc(String packageName) {
		mPackageName = packageName;
	}

	public static boolean IsDebugLogEnabled() { return mDebugLog; }
	public static void SetDebugLogEnabled(boolean on) { mDebugLog = on; }

	private static void log(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	public void setAutoRetry(boolean autoRetry) { mAutoRetry = autoRetry; }

	public boolean check(Activity activity) {
		return check(activity, new SecureRandom().nextLong());
	}

	public boolean check(Activity activity, int seed) {
		return check(activity, (long) seed);
	}

	/**
	 * Returns whether the check could be started.
	 */
	private boolean check(Activity activity, long nonce) {
		mNonce = nonce;
		mReceived = false;
		mExcepted = false;
		// With no account of type com.google nothing is asked, and mExcepted stays false.
		mNoAccounts = AccountManager.get(activity).getAccountsByType("com.google").length == 0;
		if (mNoAccounts) {
			log("no Google account");
			return false;
		}
		if (mService != null) {
			ask();
			// Reports only a failure thrown while sending; the answer itself comes later through
			// the listener.
			return !mExcepted;
		}
		mContext = activity.getApplicationContext();
		try {
			Intent intent = new Intent(ILicensingService.class.getName()).setPackage("com.android.vending");
			// True means the connection is pending; the request is sent from onServiceConnected.
			if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				log("bindService");
				return true;
			}
		} catch (SecurityException e) {
			log("bindService: " + e);
		}
		mExcepted = true;
		// Cleared so that finalize does not unbind after a failed bind.
		mContext = null;
		return false;
	}

	private void ask() {
		try {
			log("checkLicense: " + mNonce);
			mService.checkLicense(mNonce, mPackageName, mListener);
		} catch (RemoteException | RuntimeException e) {
			log("checkLicense: " + e);
			mExcepted = true;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A null binder leaves nothing to ask, so mReceived stays false.
		if (service == null) {
			// 話し相手のサービスがない
			log("no licensing service");
			mExcepted = true;
			return;
		}
		mService = ILicensingService.Stub.asInterface(service);
		ask();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/**
	 * サービスとの接続を切る
	 */
	@Override
	public void finalize() {
		if (mContext != null) {
			mContext.unbindService(this);
			mContext = null;
			mService = null;
		}
	}

	public boolean isReceived() { return mReceived; }
	public int getReturnCode() { return mReturnCode; }
	public String getSignedData() { return mSignedData; }
	public String getSignature() { return mSignature; }
	public boolean isExcepted() { return mExcepted; }
	public boolean isNoAccounts() { return mNoAccounts; }
}
