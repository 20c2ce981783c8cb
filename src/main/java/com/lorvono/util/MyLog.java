package com.lorvono.util;

public class MyLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
