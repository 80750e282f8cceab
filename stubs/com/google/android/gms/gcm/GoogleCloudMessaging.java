package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the GCM push service, which is not served: the registration id is computed from
 * the app's package and the sender id, and an empty sender id is refused as the service does.
 */
public class GoogleCloudMessaging {
	private final String mPackageName;

	private GoogleCloudMessaging(Context context) {
		mPackageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) throws IOException {
		if (TextUtils.isEmpty(senderId)) {
			throw new IOException("INVALID_SENDER");
		}
		return UUID.nameUUIDFromBytes((mPackageName + ":" + senderId).getBytes()).toString();
	}

	public void unregister() throws IOException {
	}
}
