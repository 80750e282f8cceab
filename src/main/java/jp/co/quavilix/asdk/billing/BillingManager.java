package jp.co.quavilix.asdk.billing;

import android.content.Intent;
import android.util.Log;

import jp.co.quavilix.asdk.billing.core.IabHelper;

/**
 * 課金管理 (購入画面の結果は MainActivity.onActivityResult から渡される)
 */
public class BillingManager {
	private static final String TAG = "BillingManager";
	private static BillingManager mInstance = null;
	private static boolean mLog = false;

	private final IabHelper mHelper = new IabHelper();

	public static synchronized BillingManager GetInstance() {
		if (mInstance == null) {
			mInstance = new BillingManager();
		}
		return mInstance;
	}

	public static void EnableLog(boolean log) { mLog = log; }

	/**
	 * Returns false when data holds no purchase result, so that the caller passes it on.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mLog) Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
		return mHelper.handleActivityResult(resultCode, data);
	}
}
