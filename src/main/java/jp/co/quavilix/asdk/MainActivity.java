/*
 * Hosts the Unity player and gives the game helpers for device data, notifications, messaging,
 * licensing and a signature hash. onCreate stores this instance in a static field and fills static
 * device data: app version, a device id with two fallbacks, and a random UUID. The static getters
 * return real values only after that. UI work is posted to a handler made on the creating thread,
 * while GCM registration runs on its own threads and reports back through volatile fields. License
 * checks go through a lazily created MyLc, and Blake2b hashes the signing certificate twice with a
 * salt.
 */
package jp.co.quavilix.asdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.vending.licensing.MyLc;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

import jp.co.quavilix.asdk.billing.BillingManager;
import jp.co.quavilix.asdk.billing.core.IabHelper;

import ove.crypto.digest.Blake2b;

public class MainActivity extends UnityPlayerNativeActivity {

    // 端末固有のID
    private static String mUid = null;
    // ランダムに生成したUUID
    private static String mUUID = null;
    // アプリバージョン
    private static String mAppVersion = "1.0";
    // GCM送信者ID
    private static String mSenderID = null;

	// このアクティビティのインスタンス
	public static Activity currentActivity = null;

	// メインとなるハンドラ
	private Handler mUIHandler;

	// インジケータ部
	private boolean mIndicatorShowing;
	private Dialog mIndicatorDialog;

	// アラートダイアログ
	private String mAlertTitle;
	private String mAlertBody;
	private String mAlertOk;
	private Runnable mAlertRunner;

	/**
	 * Request code given to the Play services error dialog; its result reaches the default branch
	 * of onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Both fields are volatile because background registration threads write them and other
     * threads read them.
     */
    private volatile GoogleCloudMessaging gcm;
    private volatile String registrationId = null;
	
	// status of Google Play Services
	private int gpdsAvailableStatus = ConnectionResult.SUCCESS;

	// dialog for gpds
	private boolean isGpdsDialogActive_ = false;
	
	// LVL
	private MyLc lc;

	// to process update of GDPS as async, used Handler to it.
	private final Handler gpsuHandler = new Handler();


	/**
	 * Appended between the two Blake2b passes in blake(); it stays empty until setBlakeSalt is
	 * called.
	 */
	private String blakeSalt = "";
	/**
	 * Digest length in bytes for every Blake2b pass; it is 0 until setBlakeLength is called.
	 */
	private int blakeLength;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any other method here, so the handler, dialogs and static device data exist
		// once onCreate returns.
		Initialize();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        // Request code 1999 goes to BillingManager first; the base class sees it only when
        // BillingManager reports it was not handled.
        case 1999:
            if(!BillingManager.GetInstance().onActivityResult(requestCode, resultCode, data)) {
                // 処理されなかった場合は呼び出す
                super.onActivityResult(requestCode, resultCode, data);
            }
            break;
        default:
            break;
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		
    	Log.d("LVL", "onResume");
    	
		// 接続ダイアログが消された場合、フラグを off にする
		if (isGpdsDialogActive()) {
			// Returning to the activity means the Play services dialog is gone, so a later
			// CheckPlayServices may show it again.
			setGpdsDialogActive(false);
		}
	}

	private void Initialize() {
		
		// このアクティビティのインスタンスを保持しておく。静的メソッドからも操作できるように。
		currentActivity = this;

		// メインとなるハンドラを生成
		mUIHandler = new Handler();

		// アラート、インジケータ部初期化
		InitializeAlert();
		InitializeIndicator();

		// バージョン情報を取得
		try {
			String packageName = this.getPackageName();
			// If the lookup fails, the previous value (initially "1.0") is kept.
			mAppVersion = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The id falls back from ANDROID_ID to the telephony device id, and then to an empty
		// string, so mUid is never null after this.
		mUid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		// AndroidIDが読み取れない場合
		if (mUid == null || mUid.equals("")) {
			TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			mUid = tm.getDeviceId();
		}
		// それでも、AndroidIDが読み取れない場合
		if (mUid == null || mUid.equals("")) {
			mUid = "";
		}

		// A new random UUID is made on each onCreate and is not stored across launches.
		mUUID = UUID.randomUUID().toString();

    }
	
	private void InitializeIndicator() {
		mIndicatorShowing = false;
		
		// インジケータ部
		LinearLayout ll = new LinearLayout(this);
		ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		ll.addView(pb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// A single dialog is built here and reused by every Show/HideIndicator call.
		mIndicatorDialog = new Dialog(this);
		mIndicatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 待っている間にキャンセルさせてはいけないので、キャンセル不可に設定
		mIndicatorDialog.setCancelable(false);
		mIndicatorDialog.setContentView(ll);
	}
	
	private void InitializeAlert() {
		// The runnable reads the alert fields when it runs, not when it is created, so
		// ShowAlertDialog must set them first.
		mAlertRunner = new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(mAlertTitle);
				builder.setMessage(mAlertBody);
				// The OK button has no action of its own; pressing it only dismisses the dialog.
				builder.setPositiveButton(mAlertOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		};
	}


	//----------------------------------------------------------
	// インジケータ表示/非表示
	public void ShowIndicator() {
		if (mIndicatorDialog == null) {
			return;
		}
		if (mIndicatorShowing) {
			Debug.LogWarning("ShowIndicator : Already show");
			return;
		}
		// The flag changes on the calling thread before the post, so a second call made before the
		// UI thread runs is dropped as a duplicate.
		mIndicatorShowing = true;
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				Debug.LogInfo("ShowIndicator");
				mIndicatorDialog.show();
			}
		});
	}
	public void HideIndicator() {
		if (mIndicatorDialog == null) {
			return;
		}
		if (!mIndicatorShowing) {
			Debug.LogWarning("HideIndicator : Already hide");
			return;
		}
		mIndicatorShowing = false;
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				Debug.LogInfo("HideIndicator");
				// hide() keeps the dialog alive so the next ShowIndicator can show it again.
				mIndicatorDialog.hide();
			}
		});
	}

	//----------------------------------------------------------
	// アラートダイアログ表示
	public void ShowAlertDialog(final String title, final String body, final String ok) {

		// The text is set on the UI thread just before the shared runnable runs, so each call's
		// dialog keeps its own values.
		mUIHandler.post(new Runnable() {
			public void run() {
				mAlertTitle = title;
				mAlertBody = body;
				mAlertOk = ok;
				mAlertRunner.run();
			}
		});
	}

    //----------------------------------------------------------
	public String GetGcmRegisterId() {
		// Null until a background registration succeeds; isRegisterInBackground tells whether one
		// is still running.
		return registrationId;
	}
	
	//----------------------------------------------------------
	public static String GetApplicationVersion() { return mAppVersion; }
	public static String GetOsVersion() { return Build.VERSION.RELEASE; }
	public static String GetDeviceName() { return Build.MODEL; }
	public static String GetDeviceUniqueId() { return mUid; }
	public static String GetSenderId() { return mSenderID; }
	public static String GetLocale() {
		// Needs currentActivity, which is set only in onCreate.
		return currentActivity.getResources().getConfiguration().locale.toString();
	}
	
	//----------------------------------------------------------
	public static void EnableLog(boolean log) {
		// Switches logging for the three components together.
		Debug.EnableLog(log);
		IabHelper.EnableLog(log);
		BillingManager.EnableLog(log);
	}
	
	//----------------------------------------------------------
	public void TestBroadcast() {

		// Schedules a test broadcast to GcmBroadcastReceiver with type 9999 about three seconds
		// from now.
		Intent i = new Intent(this.getApplicationContext(), GcmBroadcastReceiver.class);
		i.putExtra("type", 9999);
		i.putExtra("test", "TEST VALUE");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, 0);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// For example, a call at 12:00:00 fires at 12:00:03.
		calendar.add(Calendar.SECOND, 3);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	//----------------------------------------------------------
	public void TestLocalNotify(String statusText, String mainText) { LocalNotify(statusText, mainText, "", 3); }
	/**
	 * Schedules LocalNotificationReceiver to fire delayTime seconds from now; for example,
	 * delayTime 60 fires one minute later. No "primary_key" extra is set, so the receiver posts
	 * under id 0.
	 */
	public void LocalNotify(String statusText, String mainText, String subText, int delayTime) {

		Intent i = new Intent(this.getApplicationContext(), LocalNotificationReceiver.class);
		i.putExtra("type", 0);
		// Carries the resource id integer of the app name, not the text itself.
		i.putExtra("app_id", R.string.app_name);
		i.putExtra("status", statusText);
		i.putExtra("main", mainText);
		i.putExtra("sub", subText);

		// The same component and request code 0 match the earlier PendingIntent, so
		// FLAG_UPDATE_CURRENT replaces its extras. AlarmManager.set then replaces that alarm, so
		// only the latest scheduled local notification remains.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, delayTime);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
	//----------------------------------------------------------
	/**
	 * GCM関連
	 */
	
    // Register中かどうか
    private volatile boolean isRegisterInBackground_ = false;
	/**
	 * Lets the caller poll whether a registration started by RegisterInBackground is still
	 * running.
	 */
	public boolean isRegisterInBackground() { return isRegisterInBackground_; }
	public void setRegisterInBackground(boolean background) { isRegisterInBackground_ = background; }
	
    public void RegisterInBackground(String senderID) {
    	
       	mSenderID = senderID;
       	Debug.LogInfo("RegisterInBackground: " + senderID);
        final Context context = getApplicationContext();
        // The flag is raised before the thread starts, so a poll right after this call already
        // sees true.
        setRegisterInBackground(true);
    	
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg;
                try {
                    // The GCM instance is created only on first use and then shared with
                    // UnregisterInBackground.
                    if (gcm == null) {
                    	
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // On IOException registrationId keeps its previous value and only the error
                    // message is logged.
                    registrationId = gcm.register(mSenderID);
                    msg = "Device registered";
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                Debug.LogInfo(msg);
                // The flag is cleared after both success and IOException.
                setRegisterInBackground(false);
            }
        }).start();
    }

    public void UnregisterInBackground() {

    	// Cleared at once, before the background unregister has finished.
    	mSenderID = "";

        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    gcm.unregister();
                    msg = "Device unregistered";
                    Debug.LogDebug(msg);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                Debug.LogDebug(msg);
            }
        }).start();
    }
	
	/**
	 * GPDS関連
	 */
	public int getGpdsAvailablityStatus() {
		return gpdsAvailableStatus;
	}

	public boolean isGpdsDialogActive() {
		return isGpdsDialogActive_;
	}

	public void setGpdsDialogActive(boolean active) {
		isGpdsDialogActive_ = active;
	}
	
	public boolean CheckPlayServices(boolean asyncMode) {
    	Log.d("LVL", "CheckPlayServices()");
    	
		// status
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Stores the status so the async dialog can read it later through
		// getGpdsAvailablityStatus.
		gpdsAvailableStatus = resultCode;
    	Log.d("LVL", "CheckPlayServices() result : " + resultCode);
    	
		// available right now
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}

		// not available
		if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && !isGpdsDialogActive()) {
			// Marked active first, so repeated calls return false without stacking dialogs until
			// onResume or a cancel clears the flag.
			setGpdsDialogActive(true);
			
			if (asyncMode) {
				// update gpds as async
		    	Log.d("LVL", "update dlg async");
				// The worker thread only posts to gpsuHandler, so the dialog is built and shown on
				// the looper that handler belongs to.
				new Thread(new Runnable() {
					@Override
					public void run() {
						gpsuHandler.post(new Runnable() {
							@Override
						    public void run() {
								GooglePlayServicesUtil.getErrorDialog(getGpdsAvailablityStatus(), MainActivity.this,
										PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												// Cancelling the dialog clears the flag so a later
												// check can show it again.
												setGpdsDialogActive(false);
											}
										}).show();
								
								Log.d("LVL", "dialog show is end.");
						}});
					}
				}).start();
			} else {
				// update gpds as sync
		    	Log.d("LVL", "update dlg sync");
				// show() does not block, so the flag is cleared right after the dialog appears
				// rather than when it closes.
				GooglePlayServicesUtil.getErrorDialog(getGpdsAvailablityStatus(), MainActivity.this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
				
				Log.d("LVL", "dialog show is end.");
				setGpdsDialogActive(false);
			}
		} else if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			// this device do not support this API
			Debug.LogError("This device is not supported.");
			// Errors the user cannot resolve close the activity.
			MainActivity.this.finish();
		}
		// Every status other than SUCCESS returns false, including a recoverable one while the
		// dialog is already shown.
		return false;
	}
	public boolean CheckPlayServices() {
		// Uses the async dialog path by default.
		return CheckPlayServices(true);
	}
	
	/**
	 * クリップボードへのコピー
	 */
	public void SetTextToClipboard(String label, String text) {
		
		ClipData.Item item = new ClipData.Item(text);
		
		// Labels the clip as plain text with the caller's label.
		ClipData data = new ClipData(new ClipDescription(label, new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }), item);
		
		ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		cm.setPrimaryClip(data);
		
	}
	
	/**
	 * LVL関連
	 */
	private void initLvl() {
    	// Creates the checker only once; closeLvl resets it to null so the next lvl call builds a
    	// new one.
    	if (lc == null) {
    		lc = new MyLc(getPackageName());
        }
	}
	/**
	 * The doLvl variants set auto-retry (true unless it is given) and then run the check, with or
	 * without a seed; lc must already exist.
	 */
	private boolean doLvl(int seed, boolean autoRetry) {
		lc.setAutoRetry(autoRetry);
        return lc.check(this, seed);
	}
	private boolean doLvl(boolean autoRetry) {
		lc.setAutoRetry(autoRetry);
        return lc.check(this);
	}
	private boolean doLvl(int seed) {
		lc.setAutoRetry(true);
        return lc.check(this, seed);
	}
	private boolean doLvl() {
		lc.setAutoRetry(true);
        return lc.check(this);
	}
	public boolean lvl(int seed, boolean autoRetry) {
    	// Each public lvl variant runs initLvl first, so doLvl never sees a null checker.
    	initLvl();
        return doLvl(seed, autoRetry);
    }
	public boolean lvl(int seed) {
    	initLvl();
        return doLvl(seed);
    }
	public boolean lvl(boolean autoRetry) {
    	initLvl();
        return doLvl(autoRetry);
    }
	public boolean lvl() {
    	initLvl();
        return doLvl();
    }
    public void closeLvl() {
	    if (lc != null) {
	        // The checker is released and the reference dropped, so the getters below fall back to
	        // their defaults.
	        lc.finalize();
	        lc = null;
	    }
	}
    public boolean isLvlReceived() {
        // With no checker these getters return false, -1 or an empty string.
        return (lc != null) ? lc.isReceived() : false;
    }
    public int getLvlResult() {
    	return (lc != null) ? lc.getReturnCode() : -1;
	}
    public String getLvlSignedData() {
        return (lc != null) ? lc.getSignedData() : "";
    }
    public String getLvlSignature(){
    	return (lc != null) ? lc.getSignature() : "";
    }
    
    public boolean isLvlExcepted() {
        return (lc != null) ? lc.isExcepted() : false;
    }
    public boolean isLvlNoAccounts() {
        return (lc != null) ? lc.isNoAccounts() : false;
    }
    public boolean isLvlDebugLogEnabled() {
        return MyLc.IsDebugLogEnabled();
    }
    public void SetLvlDebugLogEnabled(boolean on) {
        MyLc.SetDebugLogEnabled(on);
    }
    

  //Blake2b
    public static char lo(byte b) {
        // Maps the low four bits to a lowercase hex digit; for example, 0x3c gives 'c'.
        byte t = (byte)(b&15);
        return (char)(t<10 ? (t+'0') : (t+'a'-10));
    }
    public static char hi(byte b) {
        // Masking after the shift drops sign extension; for example, byte 0xff gives 15, which is
        // 'f'.
        return lo((byte)((b>>4)&15));
    }
    public String getSignature() {
    	String sig="";
        try {
            PackageInfo info =getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES);
            // Only the last certificate's string is kept if there are several; the result is empty
            // when the package is not found.
            for (int n=0;n<info.signatures.length;n++) {
            	sig = info.signatures[n].toCharsString();
            }
            return sig;
        } catch (PackageManager.NameNotFoundException e) {
           	return sig;
        }
    }
    public byte[] blakebytes(String val) {
        // The digest length comes from blakeLength, so setBlakeLength must be called before
        // hashing.
        Blake2b.Param param = new Blake2b.Param().setDigestLength(blakeLength);
        Blake2b.Digest digest = Blake2b.Digest.newInstance(param);
        // getBytes() encodes with the platform default charset.
        return digest.digest(val.getBytes());
    }
    public String bytes2str(byte[] bytes){
        // Writes two hex characters per byte, high nibble first; for example, {0x0a, 0xff} gives
        // "0aff".
        char[] buf = new char[bytes.length*2];
        int n=0;
        for(byte b: bytes) {
        	buf[n] = hi(b); buf[n+1]= lo(b);n+=2;
        }
        return String.valueOf(buf);
    }
    public String blake(String salt) {
        // Hashes the signature string and hex-encodes it, appends the salt, then hashes and
        // hex-encodes again. With blakeLength 32 the result is 64 hex characters.
        return bytes2str(blakebytes(bytes2str(blakebytes(getSignature()))+salt));
    }
    public void setBlakeSalt(String salt){
     	blakeSalt = salt;
    }
    public String blake() {
    	// Uses the salt from setBlakeSalt, which is empty if that was never called.
    	return blake(blakeSalt);
    }
    public void setBlakeLength(int length){
     	blakeLength = length;
    }
}
