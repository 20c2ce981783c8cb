/*
 * Stand-in for the system package manager's answers to two hidden calls, which Robolectric's own
 * shadow does not give as a device does: getPackageSizeInfo (it answers on the main looper, where a
 * device answers on a binder thread) and freeStorageAndNotify (it frees nothing and never calls
 * back). Like the system, this one measures and frees each app's cache directory (<dataDir>/cache)
 * and calls the observer on a binder thread of its own.
 * Register in a test: @Config(shadows = SystemCachePackageManager.class).
 */
package com.lorvono.stubs.pm;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SystemCachePackageManager extends ShadowApplicationPackageManager {

	private static final ExecutorService BINDER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "binder");
		t.setDaemon(true);
		return t;
	});

	@Implementation(minSdk = 24)
	protected void getPackageSizeInfoAsUser(String pkgName, int uid,
			@ClassName("android.content.pm.IPackageStatsObserver") Object observer) {
		BINDER.execute(() -> {
			PackageStats ps = null;
			ApplicationInfo ai = appInfo(pkgName);
			if (ai != null && ai.dataDir != null) {
				ps = new PackageStats(pkgName);
				ps.cacheSize = size(new File(ai.dataDir, "cache"));
			}
			try {
				((IPackageStatsObserver) observer).onGetStatsCompleted(ps, ps != null);
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Frees every app's cache, as the system does when asked for more space than caches hold. */
	@Implementation
	protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
		BINDER.execute(() -> {
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
				File[] files = ai.dataDir == null ? null : new File(ai.dataDir, "cache").listFiles();
				for (int i = 0; files != null && i < files.length; i++)
					delete(files[i]);
			}
			try {
				if (observer != null)
					observer.onRemoveCompleted(null, true);
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		});
	}

	private static ApplicationInfo appInfo(String pkgName) {
		try {
			return RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static long size(File f) {
		File[] files = f.listFiles();
		if (files == null)
			return f.isFile() ? f.length() : 0;
		long n = 0;
		for (File c : files)
			n += size(c);
		return n;
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}
}
