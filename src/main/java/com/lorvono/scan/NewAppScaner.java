/*
 * Scans installed applications in the background and builds one Entry per package, then collects
 * each kept package's storage sizes through getPackageSizeInfo, looked up on PackageManager by
 * reflection. doInBackground holds mLock for the whole scan, passes entries to the callback
 * through onFound and publishes progress, then posts calcSize to mHandler and blocks on mCdnCalc.
 * Each PkgSizeObserver answer counts up mnScanCusor under the scanner's monitor. When the count
 * reaches mnTotal, notifyEnd signals the waiting thread. Progress steps are 0 for periodic
 * progress, 1 for the start of the size phase, 2 for a size result and 3 for a new list row.
 */
package com.lorvono.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.lorvono.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NewAppScaner extends Executer {
	/**
	 * id and app are set for every package; icon and label only when mbShowUI is set; pkgStats and
	 * installTime are filled later by the size observer.
	 */
	public static class Entry implements IEntry // 应用程序信息
	{
		public String id; // 包名
		public String label;
		public Drawable icon; // 图标

		public ApplicationInfo app; // 所有信息
		public PackageStats pkgStats;
		public long installTime;
		public IViewHolder holder; // UI 更新
		public AppUtil.InstallLocation location = AppUtil.InstallLocation.UNKNOW;
	}

	protected Progress mProgress;
	/**
	 * Set only while doInBackground is about to wait on mCdnCalc. doInBackground holds mLock until
	 * await releases it, so notifyEnd, run from another thread, cannot take the lock before then
	 * and finds this true unless the scan was cancelled.
	 */
	protected boolean mbWaitEnd = false;
	protected PackageManager mPkgManager = null;

	public NewAppScaner(Context ctx) {
		super(ctx);

		mPkgManager = mCtx.getApplicationContext().getPackageManager();
		mPackageName = mCtx.getPackageName();
	}

	private String mPackageName;

	private boolean mbGetLocation = false; // 是否安装地址

	@Override
	protected Void doInBackground(Void... params) {
		List<ApplicationInfo> apps = mPkgManager.getInstalledApplications(0);
		List<Entry> data = new ArrayList<NewAppScaner.Entry>();

		Executer.Progress p;

		mLock.lock();
		// First the installed count, used for scan progress; reset below to the number of kept
		// entries, which is the completion target for the size answers.
		mnTotal = apps.size();
		try {
			int iLast = 0;
			for (ApplicationInfo app : apps) {
				if (isCancelled()) {
					break;
				}

				Entry ae = new Entry();
				ae.app = app;
				ae.id = app.packageName;

				if (mbShowUI) {
					ae.icon = app.loadIcon(mPkgManager);
					ae.label = app.loadLabel(mPkgManager).toString();
				}

				if (mbShowUI) // 显示更多信息
				{
					analyzeLocation(ae);

					// With UI the callback decides: a non-null result keeps the entry and
					// publishes it as a new row at step 3.
					if (onFound(ae) != null) {
						data.add(ae);

						p = new Progress();
						p.total = mnTotal;
						p.step = 3; // 状态切换通知
						p.current = ae; // c:需要添加的行,将会更新列表视图
						publishProgress(p);

					}

					// 进度显示
					p = new Progress();
					p.total = mnTotal;
					p.step = 0;
					p.index = ++iLast;
					p.current = ae;

					// 每 4 个更新一次
					if (iLast % 4 == 0) {
						publishProgress(p);
					}
				} else // 只要包名
				{
					// Without UI every package is kept; the callback only sees it later, in the
					// size observer, once its sizes are known.
					data.add(ae);
				}
			}

			// continue job
			mnScanCusor = 0;// 扫描游标

			mnTotal = data.size(); // 有效数量

			if (mnTotal > 0) {
				p = new Progress();// 1/3 全局状态
				p.total = mnTotal;
				p.step = 1;
				publishProgress(p);

				// Only posts the requests; the answers arrive asynchronously, which is why the
				// thread then waits.
				calcSize(data);

				if (!isCancelled()) {
					mbWaitEnd = true;
					// await releases mLock, letting notifyEnd in, and returns after its signal;
					// there is no timeout.
					mCdnCalc.await(); // Note: 不能使用(Object). wait()
					mbWaitEnd = false;
				}
			}

		} catch (Exception e) {
			Log.d(e);
		} finally {
			mLock.unlock();
		}

		return null;
	}

	/**
	 * Runs on the looper of the thread that constructed the scanner, since mHandler is created
	 * with no explicit looper; one observer per entry.
	 */
	private void calcSize(final List<Entry> data) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Entry entry : data) {
					PkgSizeObserver pso = new PkgSizeObserver(entry);
					try {
						getPackageSizeInfo(entry.id, pso);
					} catch (Exception e) {
						// Counted as a failed answer, so the scan still reaches its end.
						pso.onGetStatsCompleted(null, false);
					}

				}
			}
		});

	}

	Handler mHandler = new Handler();
	volatile int mnScanCusor; // (用于在 UI 更新接口中调用). 用于游标指示
	int mnTotal; // (用于在 UI 更新接口中调用). 用于游标指示

	public void setScanLocation(boolean bScanLocation) {

		mbGetLocation = bScanLocation;
	}

	public PackageManager getPackageManager() {
		return mPkgManager;
	}

	private void analyzeLocation(Entry e) {
		if (mbGetLocation) {
			e.location = AppUtil.getInstalledLocation(mPkgManager, e.id);
		} else {
			e.location = AppUtil.InstallLocation.UNKNOW;
		}
	}

	/**
	 * Sets installTime to -1 when the package is gone or the lookup throws.
	 */
	private void analyzeInstallTime(Entry entry) {
		PackageInfo pkg;
		try {
			pkg = mPkgManager.getPackageInfo(entry.id, PackageManager.GET_ACTIVITIES);
			entry.installTime = AppUtil.getIntallTime(pkg);
		} catch (PackageManager.NameNotFoundException | RuntimeException e) {
			entry.installTime = -1;
		}
	}

	/**
	 * Every call counts toward mnScanCusor, whether or not it succeeded; a cancelled scan is the
	 * exception.
	 */
	class PkgSizeObserver extends IPackageStatsObserver.Stub {
		private Entry mApp;

		public PkgSizeObserver(Entry app) {
			mApp = app;
		}

		@Override
		public void onGetStatsCompleted(final PackageStats pStats, boolean succeeded) {
			// Cancelled: wakes any waiter at once instead of counting.
			if (isCancelled()) {
				notifyEnd();
				return;
			}

			// pStats 可能为空
			Executer.Progress p = new Progress();
			p.total = mnTotal;
			p.step = 2;

			// True by default, so install time is looked up for every answer, failed ones
			// included.
			if (mbGetInstallTime) {
				analyzeInstallTime(mApp);
			}
			if (succeeded) {
				mApp.pkgStats = pStats;

				if (!mbShowUI) // 更新页面辨识用信息
				{
					analyzeLocation(mApp);
					p.current = onFound(mApp); // null 表示不计入
				}
				else
				{
					// With UI the entry was listed already; its row shows the new sizes.
					p.current = mApp;
				}
			}

			// Serializes concurrent answers. For example, with mnTotal 3 the third answer gets
			// index 3 and calls notifyEnd.
			synchronized (NewAppScaner.this) {
				p.index = ++mnScanCusor;
				if (p.current != null) // 有效
				{
					if (mbShowUI) {
						publishProgress(p);
					}
				}

				if (mnScanCusor >= mnTotal) // 扫描游标指向末尾，意味着扫描结束
				{
					notifyEnd();
				}
			}
		}
	}

	// 通过反射调用隐藏的 getPackageSizeInfo
	Method mfnGetPackageSizeInfo = initGetPackageSizeInfo();
	boolean mbGetInstallTime = true;

	/**
	 * Returns null when the method is absent; getPackageSizeInfo then throws, and calcSize counts
	 * that as a failed answer.
	 */
	private Method initGetPackageSizeInfo() {
		Method method = null;
		try {
			method = PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
		} catch (NoSuchMethodException e) {
		}
		return method;
	}

	public void getPackageSizeInfo(String pkg, IPackageStatsObserver pso) throws Exception {
		mfnGetPackageSizeInfo.invoke(mPkgManager, pkg, pso);
	}

	protected Lock mLock = new ReentrantLock();
	protected Condition mCdnCalc = mLock.newCondition();

	protected void notifyEnd() {
		mLock.lock();

		try {
			if (mbWaitEnd) {
				mCdnCalc.signalAll();
			}
		} catch (Exception e) {
			Log.d(e);
		} finally {

			mLock.unlock();
		}
	}

	// 过滤方法
	@Override
	public boolean filter(IEntry entry) {
		Entry e = (Entry) entry;
		// 过滤自身， 自己不杀自己
		return mPackageName.equalsIgnoreCase(e.id) ? true : super.filter(entry);
	}

	/**
	 * Returns null when no callback is set, so with UI no entry is kept.
	 */
	private IEntry onFound(Entry app) {
		return mCallBack != null ? mCallBack.onExcute(this, app) : null;
	}

	public static interface IViewHolder {
		public void update();
	}

	boolean mbShowUI = true;
}
