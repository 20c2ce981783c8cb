/*
 * Derives a hardware id from the Android ID and the telephony device id. auth passes it, with a
 * fixed product version string and the given serial, to OnlineAuth.onlineauth and returns that
 * status, blocking the calling thread until the call ends. getHwid repeats the same derivation on
 * its own.
 */
package com.lorvono.optimize.auth;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import jp.evvania.auth.OnlineAuth;

public class OnlineAuthManager {

	/***
	 * 在线接口调用，同步调用！
	 */
	public static int auth(Context context, String sn) {
		OnlineAuth auth = new OnlineAuth();
		String ANDROID_ID = Settings.System.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = tm.getDeviceId();
		if (TextUtils.isEmpty(ANDROID_ID))
			ANDROID_ID = "";
		if (TextUtils.isEmpty(deviceID))
			deviceID = "";
		// Each missing part becomes an empty string before joining, so ANDROID_ID "abc" with no
		// device id gives "abc". The fixed fallback applies only when both parts are missing.
		String HWID = ANDROID_ID + deviceID;
		if (HWID.equals("")) {
			HWID = "123456789";
		}
		int result = auth.onlineauth(context, HWID, "JP-KS-KAC-MASTER-1000",
				sn);
		return result;
	}
	public static String getHwid(Context context) {
		String ANDROID_ID = Settings.System.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = tm.getDeviceId();
		if (TextUtils.isEmpty(ANDROID_ID))
			ANDROID_ID = "";
		if (TextUtils.isEmpty(deviceID))
			deviceID = "";
		// Same rules as in auth, so both methods produce the same id for a given device.
		String HWID = ANDROID_ID + deviceID;
		if (HWID.equals("")) {
			HWID = "123456789";
		}
		return HWID;
	}
}
