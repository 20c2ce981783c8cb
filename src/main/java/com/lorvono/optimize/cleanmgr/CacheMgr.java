package com.lorvono.optimize.cleanmgr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.RemoteException;

import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.AppUtil;
import com.lorvono.scan.CacheScaner;
import com.lorvono.scan.Executer;
import com.lorvono.util.Env;
import com.lorvono.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CacheMgr extends Executer.CallBack
{
	public static final int STEP_SCANNING = 0;
	public static final int STEP_SCANED = 1;
	public static final int STEP_CLEANING = 2;
	public static final int STEP_CLEAED = 3;
	public static final int STEP_TIP = 4;
	public static final int STEP_LOADING = 5;
	public static final int STEP_SHOW_DEATIL = 6;
	
	private Context mCtx;
	private Drawable mDefIcon;
	private int mnState = STEP_SCANNING;
	private CacheAdapter mAdpater;
	private CacheScaner mScanner;
	private CacheFragment mFmt;
	private PackageManager mPkgManager;
	private MDataObserver mDataObserver;
	private Lock mLock;
	private Condition mCdnClean;
	private boolean mbWaitEnd;
	/** cleanAllCache runs on the UI thread, so it waits for the system no longer than this. */
	private static final long CLEAN_TIMEOUT_SECONDS = 4;
	
	/**
	 * Returns true to drop an entry. On API 17 and up, caches of 12 KB (12288 bytes) or less are
	 * dropped; below API 17, only sizes of zero or less are dropped.
	 */
	private class MFilter implements Executer.IFilter
	{
		@Override
		public boolean filter(Executer exe, Executer.IEntry entry)
		{
			CacheScaner.Entry app = (CacheScaner.Entry)entry;
			// cache size less or empty cache size in pkgStats is greater than 12k in Android 4.2
			return  (Build.VERSION.SDK_INT >= 17) ? (app.pkgStats.cacheSize <= 12*1024) : (app.pkgStats.cacheSize <= 0);
		}
	};
	
	@SuppressWarnings("deprecation")
	public CacheMgr(CacheFragment fmt, CacheAdapter adapter)
	{
		mFmt = fmt;
		mCtx = fmt.getActivity();
		mDefIcon = mFmt.getResources().getDrawable(
				android.R.drawable.sym_def_app_icon);
		mAdpater = adapter;
		mDataObserver = new MDataObserver();
		mPkgManager = mCtx.getApplicationContext().getPackageManager(); 
		mAdpater.registerDataSetObserver(mDataObserver);
		mLock = new ReentrantLock();
		mCdnClean = mLock.newCondition();
	}

	@Override
	public void onPrepare(Executer exe)
	{
		mFmt.show(mnState);
		
		mAdpater.clear();
	}

	@Override
	public void onProgress(Executer exe, Executer.Progress progress)
	{
		if (!exe.isCancelled())
		{
			// Step 1 delivers an app that passed the filter. Step 2 reports scan progress and
			// turns row animation off.
			if (progress.step == 1)
			{
				// Show cached apps one by one
				CacheView cv = new CacheView(mCtx, (CacheScaner.Entry)(progress.current));
				mAdpater.add(cv, true);
			}
			else if (progress.step == 2)
			{
				mAdpater.setAnimation(false);
				mFmt.showScanning(progress.index, progress.total, (CacheScaner.Entry)(progress.current));
			}
		}
	}

	@Override
	public Executer.IEntry onExcute(Executer exe, Executer.IEntry entry)
	{
		// Filter non-cached apps
		return exe.filter(entry) ? null : entry;
	}

	@Override
	public synchronized void onComplete(Executer exe, boolean bCanceled)
	{
		// Runs on both completion and cancel, so a stopped scan still shows what it found.
		mnState = STEP_SCANED;
		mFmt.show(mnState);
		mFmt.showInfo(mAdpater.getCount(), mAdpater.mlCacheSize);
		mAdpater.notifyDataSetChanged();
	}

	/**
	 * Start a task that scans the installed apps, cancelling the previous one
	 * @param bScan
	 * @return
	 */
	public synchronized boolean start(boolean bScan)
	{
		// Stop the previous scan task
		if (mScanner != null)
		{
			mScanner.cancel(true);
			mScanner = null;
		}
		
		if (bScan)
		{
			mnState = STEP_SCANNING;
			mScanner = new CacheScaner(mCtx);
			mScanner.setCallback(this);
			mScanner.setFilter(new MFilter());
			mScanner.execute();
		}
		
		return true;
	}

	/**
	 * Interrupt the scan task
	 * @param cancel
	 * @return
	 */
	public synchronized boolean stop(boolean cancel)
	{
		if (mScanner != null)
		{
			// Interrupt scan task
			mScanner.cancel(cancel);
			mScanner = null;
		}

		// Always returns false.
		return false;
	}
	
	public void release()
	{
		mAdpater.unregisterDataSetObserver(mDataObserver);
	}

	/**
	 * Free the cached data of all apps and wait until the system reports completion, at most
	 * CLEAN_TIMEOUT_SECONDS. Returns false, leaving the list as it was, if the call fails or no
	 * report comes in time.
	 */
	public boolean cleanAllCache()
	{
		PackageManager pm = mCtx.getPackageManager();
		mLock.lock();
		try
		{
			// Real cache exist max storage free to trigger the system merge cache data to free storage
			Method fnFreeStorageAndNotify = pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
			// Requests one byte less than the whole data directory size, so the system frees as
			// much app cache as it can.
			Long freeStorageSize = Env.getDataDirectorySize() - 1;
			// The lock is held from here until await() releases it. notifyEnd on the observer's
			// thread cannot signal before the wait has begun.
			fnFreeStorageAndNotify.invoke(pm, freeStorageSize, new PkgDataObserver());
			// Waiting clean completed
			mbWaitEnd = true;
			boolean bEnded = mCdnClean.await(CLEAN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			mbWaitEnd = false;
			// If the invoke throws or the wait times out, the adapter is left as it was.
			if (bEnded)
				mAdpater.clear();
			return bEnded;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			mLock.unlock();
		}
	}
	
	class PkgDataObserver extends IPackageDataObserver.Stub
	{
		@Override
		public void onRemoveCompleted(String packageName, boolean succeeded)
				throws RemoteException
		{
			notifyEnd();
		}
		
	}
	
	protected void notifyEnd()
	{
		mLock.lock();
		try
		{
			// Signals only while cleanAllCache is waiting; callbacks at other times do nothing.
			if(mbWaitEnd)
			{
				mCdnClean.signalAll();
				Log.i("cache.doScan", "signalAll");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			mLock.unlock();
		}
	}
	
	public class MDataObserver extends DataSetObserver
	{
		@Override
		public void onChanged()
		{
			// An empty adapter switches the screen to the tip step. The adapter's clear() sends no
			// notification, so this fires only on a later change.
			if (mAdpater.isEmpty())
			{
				mFmt.showError(R.string.frag_cache_err_no_tasks_found);
				mnState = STEP_TIP;
				mFmt.show(mnState);
			}

			super.onChanged();
		}
	}

	public ApplicationInfo getApplicationInfo(String packageName)
	{
		return AppUtil.getApplicationInfo(mPkgManager, packageName);
	}

}
