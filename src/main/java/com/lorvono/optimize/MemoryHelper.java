package com.lorvono.optimize;

import android.app.ActivityManager;
import android.content.Context;

import com.lorvono.util.Env;

/**
 * Memory figures in bytes, taken from Env.
 */
public class MemoryHelper {

	public static long getAvailMemory(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		return Env.getSystemAvaialbeMemorySize(am);
	}

	public static long getTotalMemory(Context ctx) {
		return Env.getTotalMemory();
	}
}
