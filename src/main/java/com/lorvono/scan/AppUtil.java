/*
 * Wraps PackageManager and ActivityManager calls for the scanners. It builds intents for the
 * system app-details, uninstall and install screens, reads where and when a package was installed,
 * finds its launcher activity and fetches its storage size. Every method is static and keeps no
 * state. Several branch on the running API level, and install-location and size lookups use
 * reflection, so they give -1, UNKNOW or null when the member cannot be reached.
 * getPackageSizeInfo blocks the calling thread until the system callback arrives.
 */
package com.lorvono.scan;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.lorvono.util.Env;
import com.lorvono.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class AppUtil {
	public enum InstallLocation {
		UNKNOW, PHONE, SDCARD, ROM
	}

	/**
	 * URI scheme for the details screen on API 9 and up, giving URIs like package:com.example.
	 */
	private static final String SCHEME = "package";
	/**
	 * API>=9，使用 ACTION_APPLICATION_DETAILS_SETTINGS，
	 * API=8，使用"pkg"，
	 * API<8，使用"com.android.settings.ApplicationPkgName"
	 */
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	/**
	 * Activity opened by class name on API levels below 9, where the public details action is not
	 * used.
	 */
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	private static final String APP_PKG_NAME_22 = "pkg"; // Api=8
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName"; // Api<8

	public static void showInstalledAppDetails(Context ctx, String packageName) {
		ctx.startActivity(getAppDetailIntent(packageName));
	}

	/**
	 * 获取打开系统应用详情页面的Intent
	 * 
	 * @param packageName
	 *            应用包名
	 */
	public static Intent getAppDetailIntent(String packageName) {
		// API 9 and above use the public settings action with a package: URI. Older levels open
		// the settings activity directly and pass the package name as an extra, whose key depends
		// on the level.
		final int ApiLevel = android.os.Build.VERSION.SDK_INT;
		Intent intent = new Intent();
		if (ApiLevel >= 9) {
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			intent.setData(uri);
		} else {
			// 2.2 and 2.1
			String appPkgName = (ApiLevel == 8 ? APP_PKG_NAME_22
					: APP_PKG_NAME_21);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME,
					APP_DETAILS_CLASS_NAME);
			// The extra key is "pkg" on API 8 and the longer settings key below that.
			intent.putExtra(appPkgName, packageName);
		}
		return intent;
	}

	/**
	 * Builds the same delete intent as uninstallPackage but does not start it, so callers can
	 * launch it themselves.
	 */
	public static Intent getUninstallPackageIntent(String packageName) {
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
		return intent;
	}

	public static void uninstallPackage(Context ctx, String packageName) {
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
		ctx.startActivity(intent);
	}

	/**
	 * Wraps filePath as a file URI and tags it with the APK MIME type so the system installer
	 * handles it.
	 */
	public static Intent getInstallPackageIntent(String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		return intent;
	}

	public static void installPackage(Context ctx, String filePath) {
		ctx.startActivity(getInstallPackageIntent(filePath));
	}

	public static void killBackgroundProcesses(ActivityManager am,
			String packageName) {
		// Both calls go to the given ActivityManager for the same package, with restartPackage
		// first.
		am.restartPackage(packageName);
		am.killBackgroundProcesses(packageName);
	}

	/**
	 * 获取安装应用的位置
	 * 
	 * @see android.content.pm.ApplicationInfo # FLAG_SYSTEM = 1<<0;
	 * @see android.content.pm.PackageInfo # installLocation in AndroidManifest
	 *      #<manifest />
	 */
	public static InstallLocation getInstalledLocation(PackageManager pm,
			String packageName) {
		// Install location is not read below API 8, so the result is UNKNOW without any lookup.
		if (android.os.Build.VERSION.SDK_INT < 8) {
			return InstallLocation.UNKNOW;
		}
		try {
			PackageInfo pkg = pm.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			// Any app flagged as a system app counts as ROM, whatever its path.
			if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				return InstallLocation.ROM;
			} else {
				// getInstallPath gives null for internal-only or unreadable locations, and
				// startsWith on null throws, so the catch below reports UNKNOW. Otherwise the
				// source dir decides: a path under /data/app or /system/app is PHONE, and any
				// other path is SDCARD.
				String loc = getInstallPath(pkg);
				if (loc.startsWith("/data/app")
						|| loc.startsWith("/system/app"))
					return InstallLocation.PHONE;
				else
					return InstallLocation.SDCARD;
			}
		} catch (Exception e) {
			return InstallLocation.UNKNOW;
		}
	}

	/**
	 * Returns the source dir for every location value except -1 and internal-only.
	 */
	private static String getInstallPath(PackageInfo pkg) {
		int installLocation = getInstallLocation(pkg);
		switch (installLocation) {
		case -1:
			return null; // 未知
		case PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY:
			return null; // 内存
		default:
			return pkg.applicationInfo.sourceDir;
		}
	}

	/**
	 * Reads installLocation by reflection, first from PackageInfo and then from ApplicationInfo,
	 * and returns -1 when neither field can be read.
	 */
	public static int getInstallLocation(PackageInfo pkg) {
		int installLocation;
		try {
			Field fld = PackageInfo.class.getField("installLocation");
			installLocation = fld.getInt(pkg);
		} catch (Exception e) {
			// field = 0: auto
			// field = 1: internal only
			// field = 2: preferExternal
			try {
				Field fld = ApplicationInfo.class.getField(
						"installLocation");
				installLocation = fld.getInt(pkg.applicationInfo);
			} catch (Exception ignored) {
				installLocation = -1;
			}
		}
		return installLocation;
	}

	public static ApplicationInfo getApplicationInfo(PackageManager pkgManager,
			String processName) {
		// The string is passed to getApplicationInfo as a package name. Null, empty and unknown
		// names all give null.
		if (processName == null || "".equals(processName))
			return null;
		ApplicationInfo info;
		try {
			info = pkgManager.getApplicationInfo(processName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
		}
		return info;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getIntallTime(PackageInfo info) {
		// Only levels strictly above API 9 use firstInstallTime. At API 9 and below, the APK
		// file's last-modified time is returned instead.
		if (Env.VERSION > Build.VERSION_CODES.GINGERBREAD){
			return info.firstInstallTime;
		}else{
			ApplicationInfo app = info.applicationInfo;
			return new File(app.publicSourceDir).lastModified();
		}
	}

	public static ResolveInfo getAppResolveInfo(PackageManager manager,
			PackageInfo pkg) {
		// Matches MAIN/LAUNCHER activities limited to this package and returns the first, or null
		// when the package has no launcher entry.
		Intent resoIntent = new Intent(Intent.ACTION_MAIN, null);
		resoIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resoIntent.setPackage(pkg.packageName);
		List<ResolveInfo> res = manager.queryIntentActivities(resoIntent, 0);
		return ((res == null || res.size() <= 0) ? null : res.iterator().next());
	}

	public static ComponentName getComponentName(PackageManager manager,
			PackageInfo pkg) {
		// Stays null when no launcher activity resolves or it has no activityInfo.
		ComponentName rvt = null;
		ResolveInfo ri = getAppResolveInfo(manager, pkg);
		if (ri != null) {
			ActivityInfo ac = ri.activityInfo;
			if (ac != null) {
				rvt = new ComponentName(ac.packageName, ac.name);
			}
		}
		return rvt;
	}
	/**
	 * 取得应用程序占用的空间
	 */
	public static PackageStats getPackageSizeInfo(PackageManager pm,
			String packageName) {
		final Object locker = new Object();
		class PackageStatsStub extends IPackageStatsObserver.Stub {
			public PackageStats ps = null;

			@Override
			public void onGetStatsCompleted(PackageStats pStats,
					boolean succeeded) throws RemoteException {
				// Failed stats leave ps null, so the caller gets null, but the waiter is woken
				// either way.
				if (succeeded)
					this.ps = pStats;
				synchronized (locker) {
					locker.notifyAll();
				}
			}
		}
		PackageStatsStub stub = new PackageStatsStub();
		// The monitor is held before the request is sent. A callback that fires at once blocks in
		// its synchronized block until wait releases the monitor, so its notify cannot be missed.
		synchronized (locker) {
			try {

				Method fnGetPackageSizeInfo = pm.getClass().getMethod(
						"getPackageSizeInfo", String.class,
						IPackageStatsObserver.class);
				// Invoked on the PackageManager's runtime class. Any exception, including a
				// missing method, is logged and the method returns null.
				fnGetPackageSizeInfo.invoke(pm, packageName, stub);
				locker.wait();
			} catch (Exception e) {
				Log.d(e);
			}
		}
		return stub.ps;
	}

}
