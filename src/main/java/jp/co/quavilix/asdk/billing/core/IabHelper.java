/*
 * Reads the extras that the purchase screen returns and sorts them into a completed purchase, a
 * cancellation or a failure. Each case is only logged under IabHelper while EnableLog(true) is
 * set, and no state is kept.
 */
package jp.co.quavilix.asdk.billing.core;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * アプリ内課金 (v3) の購入画面の結果を読む
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private static boolean mLog = false;

	public static void EnableLog(boolean log) { mLog = log; }

	private static void log(String msg) {
		if (mLog) Log.d(TAG, msg);
	}

	/**
	 * Reads the purchase screen's answer. Returns false when data holds none.
	 */
	public boolean handleActivityResult(int resultCode, Intent data) {
		if (data == null || !data.hasExtra(RESPONSE_CODE)) {
			return false;
		}
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// A purchase needs RESULT_OK, response 0 and both strings; for example, RESULT_OK with
		// response 6 falls through to the failed branch.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null && signature != null) {
			log("Purchase: " + purchaseData + " signature: " + signature);
		} else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			log("Purchase cancelled: " + response);
		} else {
			log("Purchase failed: " + response);
		}
		// True for every case past the first check, failures included, since the result was
		// consumed here.
		return true;
	}
}
