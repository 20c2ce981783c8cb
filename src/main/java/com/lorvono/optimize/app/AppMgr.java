/*
 * Drives the app list screen as the callback of a NewAppScaner run: it starts and cancels scans,
 * turns scan progress into adapter rows and screen states, and walks a queue of selected apps one
 * at a time. Progress steps carry meaning by value: STEP_SCANNING reports each scanned entry,
 * STEP_SCANED_0 sorts and shows early results, STEP_SCANED refreshes one row, and STEP_CLEANING
 * adds an entry as a row. onExcute decides for each entry whether it is kept, dropping system apps
 * and, when install location is shown, apps not on the phone. The adapter observer switches to the
 * tip state once the list is empty, and ListEvent keeps the select-all control in step with ignore
 * checks. uninstallApps and move2SDardApps consume a queue filled by loadCleanItems or addClean,
 * and restart the scan when it runs out.
 */
package com.lorvono.optimize.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;

import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.AppUtil;
import com.lorvono.scan.Executer;
import com.lorvono.scan.NewAppScaner;

import java.util.LinkedList;
import java.util.Queue;

/**处理 扫描，卸载，移动, 数据集变化*/
public class AppMgr extends Executer.CallBack  {
    /**
     * These values serve both as progress.step codes in onProgress and as screen states passed to
     * mAct.show.
     */
    public static final int STEP_SCANNING = 0;
    public static final int STEP_SCANED_0 = 1;
    public static final int STEP_SCANED = 2;
    public static final int STEP_CLEANING = 3;
    public static final int STEP_CLEAED = 4;
    public static final int STEP_TIP = 5;
    public static final int STEP_LOADING = 6;
    public static final int STEP_SHOW_DEATIL = 7;

    private AppMgrActivity mAct;
    private AppAdapter mAdpater;
    private MDataObserver mDataObserver;
    private ListEvent mListEvent;

    private NewAppScaner mScanner;

    /**
     * Current screen state; written from the scan callbacks and the observer, read through
     * getState.
     */
    private int mnState = STEP_SCANNING;

    /**
     * When true, the scanner is asked for install locations and onTaskFind keeps only apps on the
     * phone.
     */
    private boolean mbShowLocation;

    /**
     * Apps waiting to be uninstalled or moved; each uninstallApps or move2SDardApps call polls
     * one.
     */
    private Queue<AppView> mCleanItems = null;
    
    private PackageManager mPkgManager;

    public AppMgr(Context ctx, AppAdapter adapter) {
        super();
        mAct = (AppMgrActivity) ctx;
        mAdpater = adapter;
        mDataObserver = new MDataObserver();
        mListEvent = new ListEvent();
        mCleanItems =new LinkedList<AppView>();
        mPkgManager = ctx.getApplicationContext().getPackageManager();
        // Stays registered until release is called.
        mAdpater.registerDataSetObserver(mDataObserver);
        mAdpater.setOnIgnoreChangeListener(mListEvent);
    }

    @Override
    public void onPrepare(Executer exe) {
        mAct.show(mnState);
        // The adapter's clear does not notify, so emptying it here does not trigger
        // MDataObserver's empty-list tip.
        mAdpater.clear();
    }

    @Override
    public void onProgress(Executer exe, Executer.Progress progress) {
        // Progress arriving after the scan was cancelled is dropped, so an old scan cannot change
        // rows or state.
        if (!exe.isCancelled()) {
            if (progress.step == STEP_SCANNING) {
                NewAppScaner.Entry entry = (NewAppScaner.Entry) progress.current;
                mAct.showScanning(progress.index, progress.total, entry);
            } else if (progress.step == STEP_SCANED_0) {
                // With install location shown, animation stops at the first results; otherwise it
                // stays on until onComplete.
                if (mbShowLocation) {
                    mAdpater.setAnimation(false);
                }
                mnState = STEP_SCANED_0;
                mAdpater.sort();
                mAct.show(mnState);
            } else if (progress.step == STEP_SCANED) {
                NewAppScaner.Entry entry = (NewAppScaner.Entry) progress.current;
                // The holder is null while the entry has no row, and then there is nothing to
                // refresh.
                if (entry.holder != null) {
                    entry.holder.update();
                }
            } else if (progress.step == STEP_CLEANING) {
                AppView view = new AppView(mAct, (NewAppScaner.Entry) progress.current);
                // Added without notifying; the rows appear at the next sort, which notifies.
                mAdpater.add(view, false);
            }
        }
    }

    @Override
    public Executer.IEntry onExcute(Executer exe, Executer.IEntry entry) {
        // Returning null drops the entry; returning it keeps it.
        return onTaskFind(exe, (NewAppScaner.Entry) entry);
    }

    @Override
    public synchronized void onComplete(Executer exe, boolean bCanceled) {
        // A scan that start() cancelled for a newer one leaves the screen to the newer scan; one
        // stopped by stop() shows what it found.
        if (bCanceled && mScanner != null) {
            return;
        }
        if (!mbShowLocation) {
            mAdpater.setAnimation(false);
        }
        mnState = STEP_SCANED;
        mAct.show(mnState);
        mAct.showInfo(mAdpater.getCount(), mbShowLocation);
        // The select-all box is checked only when no row is ignored, which includes an empty list.
        mAct.showCheckAll(!mAdpater.hasIgnored()); 
        mAdpater.sort();
    }

    public synchronized boolean start(boolean bScan) {
        // start(false) only cancels; since mScanner is then null, the cancelled scan's onComplete
        // still shows its results.
        if (mScanner != null) {
            mScanner.cancel(true);
            mScanner = null;
        }
        if (bScan) {
            mnState = STEP_SCANNING;
            // A new scanner for every run, because the old one is cancelled.
            mScanner = new NewAppScaner(mAct);
            mScanner.setScanLocation(mbShowLocation);
            mScanner.setCallback(this);
            mScanner.setFilter(new MFilter()); //默认过滤系统app
            mScanner.execute();
        }
        return true;
    }

    public synchronized boolean stop(boolean interrept) {
        if (mScanner != null) {
            mScanner.cancel(interrept);
            mScanner = null;
        }
        // Always returns false.
        return false;
    }

    public int getState() {
        return mnState;
    }

    public void release() {
        mAdpater.unregisterDataSetObserver(mDataObserver);
    }

    public void setShowInstallLocation(boolean bShow) {
        mbShowLocation = bShow;
    }

    public boolean isShowInstallLocation() {
        return mbShowLocation;
    }

    public void addClean(AppView view) {
        mCleanItems.add(view);
    }

    public boolean loadCleanItems() {
        mAdpater.getCleanItems(mCleanItems);
        // Appends to what is already queued, such as views added through addClean; true when
        // anything is queued.
        return mCleanItems.size() > 0 ;
    }

    public Queue<AppView> getCleanItems() {
        return mCleanItems;
    }

    public void uninstallApps(int requestCode) {
        // Each call handles a single app; the next one is reached only by calling again. Once the
        // queue is empty, a new scan refreshes the list.
        final AppView entry = mCleanItems.poll();
        if (entry == null) {
            mCleanItems.clear();
            start(true);
        } else {
            mAct.startActivityForResult(entry.getUninstallIntent(), requestCode);
        }
    }

    public void move2SDardApps(int requestCode) {
        final AppView entry = mCleanItems.poll();
        if (entry == null) {
            mCleanItems.clear();
            start(true);
        } else {
            // Opens the app's detail page instead of uninstalling; the queue is handled the same
            // way as in uninstallApps.
            mAct.startActivityForResult(entry.getAppDetailIntent(), requestCode);
        }
    }
    
    public ApplicationInfo getApplicationInfo(String packageName) {
        return AppUtil.getApplicationInfo(mPkgManager, packageName);
    }
    
    public AppUtil.InstallLocation getInstalledLocation(String packageName) {
        return AppUtil.getInstalledLocation(mPkgManager, packageName);
    }

    private Executer.IEntry onTaskFind(Executer exe, NewAppScaner.Entry entry) {
        // Example: a system app is dropped because MFilter returns true for it; a user app on the
        // SD card is dropped when mbShowLocation is true and kept when it is false.
        return !exe.filter(entry) && (!mbShowLocation || AppUtil.InstallLocation.PHONE == entry.location) ? entry : null;
    }

    protected class ListEvent implements AppView.OnIgnoreChangeListener {

        @Override
        public void onIgnoreChecked(AppView view) {
            // Ignoring a row unchecks select-all at once; un-ignoring checks it only after a full
            // pass finds no row still ignored.
            if (view.isIgnore()) {
                mAct.showCheckAll(false); //至少有一项未勾选
            } else if (!mAdpater.hasIgnored()) {
                mAct.showCheckAll(true);//没有一项未勾选
            }
        }

    }

    public class MDataObserver extends DataSetObserver {
        public MDataObserver() {
        }

        @Override
        public void onChanged() {
            // Runs on every notify, including sort. Once uninstalls leave the list empty, it shows
            // the cleaned message and moves to the tip state.
            if (mAdpater.isEmpty()) {
                mAct.showError(R.string.appmgr_err_tasks_cleaned);
                mnState = STEP_TIP;
                mAct.show(mnState);
            }
            super.onChanged();
        }
    }
    
    private class MFilter implements Executer.IFilter {

        @Override
        public boolean filter(Executer exe, Executer.IEntry entry) {
            NewAppScaner.Entry appEntry = (NewAppScaner.Entry) entry;
            ApplicationInfo info = appEntry.app;
            // True, which means the entry is filtered out, for any app whose flags include
            // FLAG_SYSTEM.
            return (0 != (info.flags & ApplicationInfo.FLAG_SYSTEM));
        }

    }
}
