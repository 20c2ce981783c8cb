/*
 * Totals cache size and the count of apps with a cache across all installed apps, keeping no
 * per-app entries. doInBackground sends one asynchronous getPackageSizeInfo request per app while
 * holding mLock, then waits on mCdnCalc. Each callback adds qualifying sizes and advances the
 * cursor, and the callback that reaches the total signals the waiter. The totals are complete only
 * once doInBackground has returned.
 */
package com.lorvono.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CacheBkgScaner extends Executer {
	int mnTotal;
	protected Progress mProgress;
	protected PackageManager mPkgManager;
	int mnScanCusor;
	protected boolean mbWaitEnd = false;
	Method mfnGetPackageSizeInfo;
	protected Lock mLock = new ReentrantLock();
	protected Condition mCdnCalc = mLock.newCondition();
	private long cacheSize = 0;
	private int cacheCount = 0;

	public CacheBkgScaner(Context ctx) {
		super(ctx);
		mPkgManager = mCtx.getApplicationContext().getPackageManager();
		// Null when the method is absent. The first invoke then throws, and the scan ends through
		// the catch with zero totals.
		mfnGetPackageSizeInfo = initGetPackageSizeInfo();
	}

	@Override
	protected Void doInBackground(Void... params) {
		List<ApplicationInfo> apps = mPkgManager.getInstalledApplications(PackageManager.GET_META_DATA);
		
		// mLock stays held while requests go out. A last callback that finishes early blocks in
		// notifyEnd until await releases the lock, so its signal is not lost.
		mLock.lock();
		mnTotal = apps.size();
		mnScanCusor = 0;
		try {
			for (ApplicationInfo app : apps) {
				if (isCancelled())
					break;
				String pkgName = app.packageName;
				mfnGetPackageSizeInfo.invoke(mPkgManager, pkgName,
						new IPackageStatsObserver.Stub() {

							@Override
							public void onGetStatsCompleted(PackageStats pStats,
									boolean succeeded)
									throws RemoteException {
								// A callback arriving after cancellation wakes the waiter without
								// counting its app.
								if (isCancelled()) {
									notifyEnd();
									return;
								}
								// Callbacks arrive on several binder threads, so the sums
								// are added under the same lock as the cursor.
								if (succeeded) synchronized (CacheBkgScaner.this) {
									// From API 17, only caches above 12288 bytes count, while
									// older levels count any non-zero cache. For example, an
									// 8192-byte cache is skipped on API 17 but counted on API 16.
									if (Build.VERSION.SDK_INT >= 17) {
										if (pStats.cacheSize > 12288) {
											cacheSize = cacheSize
													+ pStats.cacheSize;
											cacheCount++;
										}
									} else {
										if (pStats.cacheSize > 0) {
											cacheSize = cacheSize
													+ pStats.cacheSize;
											cacheCount++;
										}
									}
								}
								synchronized (CacheBkgScaner.this) {
									mnScanCusor++;
									if (mnScanCusor >= mnTotal) {
										notifyEnd();
									}
								}
							}
						});
			}
			if (!isCancelled()) {
				// With no apps, no callback would ever signal, so the wait is skipped.
				if (apps.size() > 0) {
					mbWaitEnd = true;
					mCdnCalc.await();
					mbWaitEnd = false;
				}

			}
		} catch (Exception e) {
			Log.d("abc", String.valueOf(e));
		} finally {
			mLock.unlock();
		}
		return null;
	}
	/**
	 * 通过反射获取 PackageManager.getPackageSizeInfo
	 */
	private Method initGetPackageSizeInfo() {
		Method method = null;
		try {
			method = PackageManager.class.getMethod("getPackageSizeInfo",
					String.class, IPackageStatsObserver.class);
		} catch (NoSuchMethodException e) {
		}
		return method;
	}

	/**
	 * Signals only while doInBackground is waiting; mbWaitEnd is set under mLock just before
	 * await.
	 */
	protected void notifyEnd() {
		mLock.lock();
		try {
			if (mbWaitEnd)
				mCdnCalc.signalAll();
		} catch (Exception e) {
			Log.d("abc", String.valueOf(e));
		} finally {
			mLock.unlock();
		}
	}

	public int getCacheCount() {
		return cacheCount;
	}

	public long getCacheSize() {
		return cacheSize;
	}

}
