/*
 * Reaches the hidden usage-stats system service through reflection. getIUsageStatsObj fetches the
 * "usagestats" binder from ServiceManager.getService and turns it into an interface object with
 * IUsageStats.Stub.asInterface. init then resolves that object's getPkgUsageStats method and the
 * launchCount and usageTime fields of PkgUsageStats. The constructor swallows any failure, and
 * isInited reports whether every lookup succeeded.
 */
package com.lorvono.util;

import android.content.ComponentName;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UsageStats
{
	private boolean mbInited = false;
	private Object mobjIUsageStats;
	private Method mfunGetPkgUsageStats;
	private Field mfLaunchCount;
	private Field mfUsageTime;

	public UsageStats() {
		try {
			mbInited = false;
			init();
		} catch (Exception e) {
			
		}
	}
	
	public boolean isInited() {
		return mbInited;
	}

	public int getLaunchCount(ComponentName component) throws Exception
	{
		int launchCount = 0;
		return launchCount;
	}

	public int getUsageTime(ComponentName component) throws Exception
	{
		int usageTime = 0;
		return usageTime;
	}

	private Object getPkgUsageStats(ComponentName component)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException
	{
		// Calls the resolved method on the service object with the component. It needs a
		// successful init, because both fields are null before it.
		return mfunGetPkgUsageStats.invoke(mobjIUsageStats, component);
	}

	private void init() throws Exception
	{		
		// Repeat calls return at once, so after a success the lookups never run again.
		if (mbInited) {
			return;
		}

		mobjIUsageStats = getIUsageStatsObj();
		mfunGetPkgUsageStats = mobjIUsageStats.getClass().getMethod(
				"getPkgUsageStats", new Class[] { ComponentName.class });

		Class<?> pkgUsageStats = Class
				.forName("com.android.internal.os.PkgUsageStats");
		mfLaunchCount = pkgUsageStats.getDeclaredField("launchCount");
		mfUsageTime = pkgUsageStats.getDeclaredField("usageTime");

		// Set only after the last lookup, so a throw at any earlier step leaves it false.
		mbInited = true;
	}

	static Object getIUsageStatsObj()
			throws ClassNotFoundException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException
	{
		Class<?> serviceManager = Class.forName("android.os.ServiceManager");
		Method getService = serviceManager.getMethod("getService",
				new Class<?>[] { String.class });
		Object oRemoteService = getService.invoke(null,
				new Object[] { "usagestats" });

		Class<?> usageStatus = Class
				.forName("com.android.internal.app.IUsageStats$Stub");
		Method asInterface = usageStatus.getMethod("asInterface",
				new Class[] { IBinder.class });
		return asInterface.invoke(null,
				new Object[] { oRemoteService });
	}
}
