/*
 * Lists running app processes, turns those that pass the filters into Entry objects and reports
 * them. With mbShowUI, each entry is published at step 0. After a step 1 notice, each one gets its
 * ignore flag from DBTasks and its PSS memory and is published at step 2. Without mbShowUI, each
 * entry gets its ignore flag and goes straight to the callback. Every return path of
 * doInBackground closes mdbTask.
 */
package com.lorvono.scan;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Debug;

import com.lorvono.optimize.db.CFilter;
import com.lorvono.optimize.task.DBTasks;

import java.util.ArrayList;
import java.util.List;

// 扫描进程
public class NewTaskScanner extends Executer {
	public static class Entry implements Executer.IEntry // 应用程序信息
	{
		public String id; // 标识

		// 进程图标
		public ApplicationInfo app; // 所有信息
		public ActivityManager.RunningAppProcessInfo process;
		public String label;
		public Drawable icon; // 图标

		public long memory;
		public IEntryViewHolder holder; // UI 更新

		public boolean ignore;// 不再提醒，不清理应用
	}

	private PackageManager mPkgManager = null;
	private ActivityManager mActManager = null;

	public NewTaskScanner(Context ctx) {
		// Only the application context is kept, so the scanner does not hold an activity.
		super(ctx.getApplicationContext());

		mPkgManager = mCtx.getPackageManager();
		mActManager = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);

		mCrr = mCtx.getContentResolver();

		mdbTask = new DBTasks(ctx, false);
		mbShowUI = true;
	}

	ContentResolver mCrr;
	DBTasks mdbTask;

	boolean mbShowUI;

	public void setShowUI(boolean show) {
		mbShowUI = show;
	}

	boolean mbFilterSystem;

	public void setFilterSystem(boolean bfilter) {
		mbFilterSystem = bfilter;
	}

	@Override
	protected Void doInBackground(Void... params) {
		List<Entry> data = new ArrayList<NewTaskScanner.Entry>();

		List<ActivityManager.RunningAppProcessInfo> infos;

		infos = mActManager.getRunningAppProcesses();

		Executer.Progress p;

		int iStep = 0;
		for (ActivityManager.RunningAppProcessInfo info : infos) {
			if (isCancelled()) {
				break;
			}

			Entry e = anaProcess(info);

			if (e != null) {
				if (mbShowUI) // 显示更多信息
				{
					data.add(e);

					p = new Progress();
					p.index = ++iStep;
					p.current = e;
					p.step = 0;
					publishProgress(p);
				} else // 只要包名
				{
					anaIgnore(e);
					onFound(e);
				}
			}
		}

		// The no-UI path is finished here, because its entries were handed to the callback inside
		// the loop.
		if (!mbShowUI)
		{
			mdbTask.close();

			return null;
		}

		// continue job

		if (data.size() > 0) {
			p = new Progress();// 1/3
			p.step = 1;
			publishProgress(p);

			for (Entry e : data) {
				if (isCancelled()) {
					break;
				}

				anaIgnore(e); // 数据库
				anaExtUI(e);

				p = new Progress();
				p.current = e;
				p.step = 2;
				publishProgress(p);
			}

			mdbTask.close();

			return null;
		}

		mdbTask.close();

		return null;
	}

	/**
	 * The process name is looked up as a package name. A process such as "com.a:remote" is not a
	 * package, so NameNotFoundException leaves the result null and the process is skipped.
	 */
	Entry anaProcess(ActivityManager.RunningAppProcessInfo p) {
		PackageInfo pkg;
		Entry entry = null;

		try {
			pkg = mPkgManager.getPackageInfo(p.processName, PackageManager.GET_ACTIVITIES);
			entry = anaInfo(pkg.applicationInfo, p, pkg);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return entry;
	}

	Entry anaInfo(ApplicationInfo app, ActivityManager.RunningAppProcessInfo info, PackageInfo pkg) {
		Entry e = null;

		// 按需过滤系统应用，跳过重要性低于 130 的进程和白名单中的应用
		if (app != null && (!mbFilterSystem || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 1) && info.importance >= 130
				&& !filterByWhiteList(pkg.packageName)
		) {
			e = new Entry();
			e.id = pkg.packageName;

			if (mbShowUI) {
				e.app = app;
				e.process = info;

				e.icon = app.loadIcon(mPkgManager);
				e.label = app.loadLabel(mPkgManager).toString();
			}
		}

		return e;
	}

	/**
	 * Needs e.process, which is set only when mbShowUI is on. For example, a total PSS of 2048 K
	 * becomes 2,097,152 bytes.
	 */
	void anaExtUI(Entry e) {
		Debug.MemoryInfo[] m = mActManager.getProcessMemoryInfo(new int[] { e.process.pid });
		e.memory = m[0].getTotalPss() * 1024; // 单位: K 转为: Byte
	}

	void anaIgnore(Entry e) {
		if (mdbTask != null) {
			e.ignore = mdbTask.isIgnore(e.id, false);
		}
	}

	/**
	 * Matches processname case-insensitively. A null cursor also counts as filtered, so the
	 * process is skipped.
	 */
	boolean filterByWhiteList(String pkg) {
		boolean bFilter = false;
		Cursor cursor = mCrr.query(CFilter.PROCESS_CONTENT_URI, null, "processname=? COLLATE NOCASE", new String[] { pkg }, null);
		if (cursor == null)
		{
			bFilter = true;
		} else {
			if (cursor.getCount() > 0) {
				bFilter = true;
			}
			cursor.close();
		}

		return bFilter;
	}

	/**
	 * "com.a:remote" gives "com.a". A name that starts with ':' has index 0 and is returned whole.
	 */
	public static String getPackageName(String processName) {
		int index = processName.indexOf(':');
		if (index > 0) {
			return processName.substring(0, index);
		} else {
			return processName;
		}
	}

	/**
	 * The callback's result is cast to this class's Entry.
	 */
	private Entry onFound(Entry app) {
		return mCallBack != null ? (Entry) mCallBack.onExcute(this, app) : null;
	}

	public static interface IEntryViewHolder {
		public void update();
	}

	public static final int FLAG_PROCESS_ANAED = -1; // 进程已分析过
}
