package com.lorvono.util;

/**
 * Hands on to android.util.Log. A null message is logged as "null", since android.util.Log
 * rejects it.
 */
public class Log {

	private static final String TAG = "lorvono";

	public static void d(Throwable e) {
		android.util.Log.d(TAG, String.valueOf(e), e);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
