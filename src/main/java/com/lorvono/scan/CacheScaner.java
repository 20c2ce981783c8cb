/*
 * Scans every installed app for its package size stats and hands each result to the callback,
 * which decides whether the app is reported as found. doInBackground loads each app's label and
 * icon and sends a reflective size request with a PkgSizeObserver. It then waits on mCdnCalc under
 * mLock until the last observer signals. Observers run on binder threads and publish Progress
 * through the AsyncTask, so the callback receives it on the UI thread.
 */
package com.lorvono.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;

import com.lorvono.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CacheScaner extends Executer {
	/**
	 * Per-app result. id holds the package name, and pkgStats is filled only when the size request
	 * succeeds.
	 */
	public static class Entry implements IEntry {
		public String id;
		public String label;
		public Drawable icon;
		public PackageStats pkgStats;
		public ApplicationInfo app;
		public IViewHolder holder;
	}

	public interface IViewHolder {
		void update();
	}

	int mnTotal;
	protected Progress mProgress;
	protected PackageManager mPkgManager;
	/**
	 * Incremented under the scanner's monitor by observers running on different binder threads.
	 */
	volatile int mnScanCusor;
	protected boolean mbWaitEnd = false;
	private String mPackageName;
	Method mfnGetPackageSizeInfo;
	protected Lock mLock = new ReentrantLock();
	protected Condition mCdnCalc = mLock.newCondition();

	public CacheScaner(Context ctx) {
		super(ctx);
		mPkgManager = mCtx.getApplicationContext().getPackageManager();
		mPackageName = mCtx.getPackageName();
		mfnGetPackageSizeInfo = initGetPackageSizeInfo();
	}

	@Override
	protected Void doInBackground(Void... params) {
		List<ApplicationInfo> apps = mPkgManager.getInstalledApplications(0);
		// Holding mLock across the request loop makes an early last callback block in notifyEnd
		// until await releases the lock.
		mLock.lock();
		mnTotal = apps.size();
		mnScanCusor = 0;
		try {
			for (ApplicationInfo app : apps) {
				if (isCancelled())
					break;
				Entry ae = new Entry();
				ae.app = app;
				ae.id = app.packageName;
				ae.icon = app.loadIcon(mPkgManager);
				ae.label = app.loadLabel(mPkgManager).toString();
				getPackageSizeInfo(ae.id, new PkgSizeObserver(ae));
			}
			// An empty app list would never produce a callback, so the wait is skipped.
			if (!isCancelled() && apps.size() > 0) {
				mbWaitEnd = true;
				mCdnCalc.await();
				mbWaitEnd = false;
			}
		} catch (Exception e) {
			Log.d(e);
		} finally {
			mLock.unlock();
		}
		return null;
	}

	public PackageManager getPackageManager() {
		return mPkgManager;
	}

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
	 * Throws when the reflected method was not found, since mfnGetPackageSizeInfo is then null.
	 * doInBackground catches this and ends the scan.
	 */
	public void getPackageSizeInfo(String packageName, IPackageStatsObserver observer)
			throws Exception {
		mfnGetPackageSizeInfo.invoke(mPkgManager, packageName, observer);
	}

	protected void notifyEnd() {
		mLock.lock();
		try {
			if (mbWaitEnd)
				mCdnCalc.signalAll();
		} catch (Exception e) {
			Log.d(e);
		} finally {
			mLock.unlock();
		}
	}

	class PkgSizeObserver extends IPackageStatsObserver.Stub {
		private Entry mApp;

		public PkgSizeObserver(Entry app) {
			mApp = app;
		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
			// A callback arriving after cancellation only wakes the waiter; the cursor is not
			// advanced.
			if (isCancelled()) {
				notifyEnd();
				return;
			}
			Progress p = new Progress();
			p.total = mnTotal;
			if (succeeded) {
				mApp.pkgStats = pStats;
				// Only successful stats reach the callback, and a non-null return marks the app as
				// found.
				p.current = onFound(mApp);
			}
			synchronized (CacheScaner.this) {
				// For example, with 10 apps and nothing found, step 2 progress goes out at indices
				// 4 and 8, and index 10 wakes the waiter.
				p.index = ++mnScanCusor;
				if (p.current != null) {
					// 找到条目
					p.step = 1;
					publishProgress(p);
				} else if (mnScanCusor % 4 == 0) {
					// 每4个应用报告一次进度
					p.step = 2;
					p.current = mApp;
					publishProgress(p);
				}
				if (mnScanCusor >= mnTotal) {
					notifyEnd();
				}
			}
		}

	}

	@Override
	public boolean filter(IEntry entry) {
		Entry e = (Entry) entry;
		if (mPackageName.equalsIgnoreCase(e.id))
			return true;
		else
			return super.filter(entry);
	}

	private IEntry onFound(Entry app) {
		return mCallBack != null ? mCallBack.onExcute(this, app) : null;
	}
}
