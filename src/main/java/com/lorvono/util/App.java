/*
 * Package lookups that return a fallback value instead of throwing.
 */
package com.lorvono.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class App {
	/**
	 * Returns 0 when ctx is null or the lookup throws for any reason.
	 */
	public static int getVersionCode(Context ctx, String packageName) {

		int versionCode = 0;
		if (ctx != null) {
			PackageManager packageManager = ctx.getPackageManager();

			try {
				versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
			} catch (Exception e) { // NameNotFoundException

			}
		}

		return versionCode;
	}

	/**
	 * Returns null for a null or empty name, a null manager or an unknown package;
	 * GET_UNINSTALLED_PACKAGES also matches packages that were removed but kept their data.
	 */
	public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName) {
		ApplicationInfo appinfo = null;
		if (packageName != null && !"".equals(packageName) && pm != null)
			try {
				appinfo = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (PackageManager.NameNotFoundException e) {
			}

		return appinfo;
	}

}
