/*
 * Stand-in for the Google Analytics v2 logger: it hands messages on to android.util.Log.
 */
package com.google.analytics.tracking.android;

public class Log {
	private static final String TAG = "GAV2";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}
}
