/*
 * Runs a scan-then-clean flow over running tasks. start(true) launches a NewTaskScanner and
 * start(false) launches an MCleaner, and each reports back through the Executer.CallBack methods
 * here: onPrepare, onProgress, onExcute and onComplete. mnState is the shared phase value that
 * onExcute and onComplete branch on, so start sets it before launching the executer. Results are
 * kept in the TaskAdapter as TaskView rows, and the TaskMgrActivity is told which STEP_* screen to
 * show. MDataObserver switches to the tip screen once the adapter empties, and ListEvent keeps the
 * select-all button in line with the ignore flags of the rows.
 */
package com.lorvono.optimize.task;

import android.app.ActivityManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.AppUtil;
import com.lorvono.scan.Executer;
import com.lorvono.scan.NewTaskScanner;

import java.util.List;

public class TaskMgr extends Executer.CallBack {
    
    /**
     * onProgress matches Progress.step against STEP_SCANNING, STEP_SCANED_0 and STEP_SCANED, and
     * MCleaner publishes STEP_CLEANING, so these values also serve as progress step codes and as
     * the screen codes TaskMgrActivity.show understands.
     */
    public static final int     STEP_SCANNING = 0;
    public static final int     STEP_SCANED_0 = 1;
    public static final int      STEP_SCANED = 2;
    public static final int     STEP_CLEANING = 3; 
    public static final int     STEP_CLEAED   = 4;
    public static final int     STEP_TIP = 5;
    public static final int     STEP_LOADING = 6;
    
    private NewTaskScanner mScanner;
    private MCleaner mCleaner;
    private MDataObserver mDataObserver;
    private ActivityManager mActManager;
    private TaskAdapter     mAdpater;
    private ListEvent  		mListEvent;
    private TaskMgrActivity mAct;    
    /**
     * Current phase. It starts as STEP_SCANNING so the first onPrepare shows the scanning screen,
     * and onExcute and onComplete read it to pick their branch.
     */
    private int mnState = STEP_SCANNING;
    
    /**
     * Watches the adapter, and when a change leaves it empty, picks an error text for the phase
     * and moves the screen to STEP_TIP.
     */
    public class MDataObserver extends DataSetObserver {
        public MDataObserver(){
        }
        
        @Override
        public void onChanged() {
            // Only STEP_CLEAED and STEP_SCANED set a message; in any other phase the tip keeps its
            // previous text while the screen still switches to STEP_TIP.
            if(mAdpater.isEmpty()){
                if(mnState == STEP_CLEAED){
                    mAct.showError(R.string.taskmgr_err_tasks_cleaned);
                }else if(mnState == STEP_SCANED){
                    mAct.showError(R.string.taskmgr_err_no_tasks_found);
                }
                mnState = STEP_TIP;
                mAct.show(mnState);
            }
            super.onChanged();
        }
    }
    
    /**
     * Cleaning executer that walks the rows to clean. For each one it publishes a STEP_CLEANING
     * progress and then hands the entry to the callback's onExcute, which kills the entry and
     * drops the row.
     */
    private class MCleaner extends Executer {
        public MCleaner(Context ctx) {
            super(ctx);
        }

        protected Void doInBackground(Void... params) {
            // Iterates the list copyClean returns rather than the adapter, since onTaskClean
            // removes rows from the adapter while this loop runs.
            final List<TaskView> data = mAdpater.copyClean();
            final Progress p = new Progress();
            p.index = 0;
            p.step = STEP_CLEANING;
            p.total = data.size();
            
            for (TaskView t : data) {
                // Cancellation is checked before each row, so a cancel stops before the next kill;
                // rows already handled stay removed.
                if (isCancelled()){
                    break;
                }else {
                    // index counts from 1: with three rows the published indexes are 1, 2 and 3
                    // against a total of 3. A clone is published because p is reused and changed
                    // on the next pass.
                    p.index++;
                    p.current = t.mEntry;
                    publishProgress(p.clone());
                }
                
                // The kill is done by the callback, so without a callback the loop only publishes
                // progress.
                if(mCallBack != null){
                    mCallBack.onExcute(this, t.mEntry);
                }
            }
            return null;
        }
    }
    
    /**
     * Reacts to a row's checkbox. Unchecking a row (ignore set) offers the long-click guide and
     * clears select-all, and checking one sets select-all again only once no row is ignored.
     */
    protected class ListEvent implements TaskView.OnIgnoreChangeListener {
        public ListEvent(){
        }
        
        public void onIgnoreChecked(TaskView entry) {
            if(entry.mEntry.ignore){
                mAct.checkLongClickGuide();
                mAct.showCheckAll(false);
            }else if(!mAdpater.hasIgnored()){
                mAct.showCheckAll(true);
            }
        }
    }
    
    /**
     * ctx must be the TaskMgrActivity, or the cast throws. The observer registered here stays
     * registered until release is called.
     */
    public TaskMgr(Context ctx, TaskAdapter adapter) {
        mAct = (TaskMgrActivity) ctx;
        mAdpater = adapter;
        mDataObserver = new MDataObserver();
        mListEvent = new ListEvent();
        mActManager = (ActivityManager) mAct.getSystemService(Context.ACTIVITY_SERVICE);
        mAdpater.registerDataSetObserver(mDataObserver);
        mAdpater.setOnIgnoreChangeListener(mListEvent);
    }
    
    /**
     * Called before an executer runs. A new scan empties the list, while a clean keeps the rows
     * and zeroes the adapter's cleaned count and memory, so showKillDetail in onComplete reports
     * only this run.
     */
    public void onPrepare(Executer exe) {
        mAct.show(mnState);
        if(mnState == STEP_SCANNING){
            mAdpater.clear();
        }else {
            mAdpater.lCleanedMemory = 0;
            mAdpater.nCleanedCount = 0;
        }
    }
    
    /**
     * Progress from a cancelled executer is dropped. STEP_CLEANING progress from MCleaner matches
     * no branch, so cleaning does not touch the list here.
     */
    public void onProgress(Executer exe, Executer.Progress progress) {
        if (exe.isCancelled()) {
            return;
        }

        if(progress.step == STEP_SCANNING){
            mnState = STEP_SCANNING;
            TaskView v = new TaskView(mAct, (NewTaskScanner.Entry)progress.current);
            mAdpater.add(v, true);
        }else if(progress.step == STEP_SCANED_0){
            mnState = STEP_SCANED_0;
            showScanResult();
        }else if(progress.step == STEP_SCANED){ 
            // A STEP_SCANED entry only refreshes the row already bound to it; an entry with no
            // holder has no row to refresh.
            final NewTaskScanner.Entry e = (NewTaskScanner.Entry)progress.current;
            if(e.holder != null){
                e.holder.update();
            }
        }
    }
    
    private void showScanResult(){
        mAct.show(mnState);
        mAct.showInfo(mAdpater.getCount());
        mAdpater.notifyDataSetChanged();
    }
    
    /**
     * Routes per-entry work by phase; in any other phase, such as STEP_CLEAED, it does nothing and
     * returns null.
     */
    public Executer.IEntry onExcute(Executer exe, Executer.IEntry entry) {
        if(mnState == STEP_CLEANING){
            return onTaskClean(exe, (NewTaskScanner.Entry) entry);
        }else if(mnState == STEP_SCANNING){
            return onTaskFind(exe, (NewTaskScanner.Entry) entry);
        }
        return null;
    }
    
    private Executer.IEntry onTaskFind(Executer exe, NewTaskScanner.Entry p){
        TaskView v = new TaskView(mAct, p);
        mAdpater.add(v, false);
        return p;
    }
    
    /**
     * An ignored entry is not killed, yet its row is still removed. p.holder is the TaskView whose
     * constructor bound it to this entry.
     */
    private Executer.IEntry onTaskClean(Executer exe, NewTaskScanner.Entry p){
        if(!p.ignore){
            AppUtil.killBackgroundProcesses(mActManager, p.id);
        }

        mAdpater.remove((TaskView)p.holder, false);
        return p;
    }
    
    /**
     * Synchronized with start and stop. It moves to the end screen of the phase that finished. A
     * scan still in STEP_SCANNING, whether finished or cancelled, ends in STEP_SCANED. Any other
     * phase, such as STEP_SCANED or STEP_TIP, ends in STEP_TIP with the no-tasks message.
     */
    public synchronized void onComplete(Executer exe, boolean bCanceled) {
        
        if(mnState == STEP_CLEANING){//cleaning completed!!!
            mnState = STEP_CLEAED;
            mAct.show(mnState);
            mAct.showInfo(mAdpater.getCount());
            mAct.showKillDetail(mAdpater.nCleanedCount, mAdpater.lCleanedMemory);
            // Select-all is shown checked only when no row is ignored.
            mAct.showCheckAll(mAdpater.hasIgnored()?false:true);
            mAdpater.notifyDataSetChanged();
        }else if(mnState == STEP_SCANED_0){
            mAdpater.setAnimation(false);
            mnState = STEP_SCANED;
            mAct.show(mnState);
            mAct.showInfo(mAdpater.getCount());
            mAct.showCheckAll(mAdpater.hasIgnored()?false:true);
            mAdpater.notifyDataSetChanged();
        }else if(mnState == STEP_SCANNING){//scanning cancel or complete?  
            mnState = STEP_SCANED;
            mAct.show(mnState);
            mAct.showInfo(mAdpater.getCount());
            mAct.showCheckAll(mAdpater.hasIgnored()?false:true);
            mAdpater.notifyDataSetChanged();
        }else {
            mnState = STEP_TIP;
            mAct.show(mnState);
            mAct.showError(R.string.taskmgr_err_no_tasks_found);
        }
    }
    
    /**
     * Cancels any running scanner or cleaner first, so that only one executer reports to this
     * callback. It then sets mnState before execute, so the callbacks see the new phase. Returns
     * true in every case.
     */
    public synchronized boolean start(boolean bScan) {
        if(mScanner != null){
            mScanner.cancel(true);
            mScanner = null;
        }
        
        if(mCleaner != null){
            mCleaner.cancel(true);
            mCleaner = null;
        }
        
        if(bScan){
            mnState = STEP_SCANNING;
            mScanner = new NewTaskScanner(mAct);
            mScanner.setCallback(this);
            mScanner.execute();
        }else {
            mnState = STEP_CLEANING;
            mCleaner = new MCleaner(mAct);
            mCleaner.setCallback(this);
            mCleaner.execute();
        }
        
        return true;
    }
    
    /**
     * Cancels and drops both executers, passing interrept on to cancel; returns false in every
     * case.
     */
    public synchronized boolean stop(boolean interrept) {
        boolean bTerminate = false;
        if(mScanner != null){
            mScanner.cancel(interrept);
            mScanner = null;
        }
        
        if(mCleaner != null){
            mCleaner.cancel(interrept);
            mCleaner = null;
        }
        
        return bTerminate;
    }
    
    /**
     * Undoes the observer registration made in the constructor, so it is called when the activity
     * is destroyed.
     */
    public void release(){
        mAdpater.unregisterDataSetObserver(mDataObserver);
    }
    
    /**
     * Each running process name is mapped through NewTaskScanner.getPackageName before the
     * comparison, which ignores case, so any process whose mapped name matches counts as running.
     */
    public boolean isRunning(String packageName) {
        List<ActivityManager.RunningAppProcessInfo> infos = mActManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo p: infos) {
            String pName = NewTaskScanner.getPackageName(p.processName);
            if(pName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * One list row bound to a scanner entry. It links itself into the entry as holder, builds and
     * refreshes the row view, and turns checkbox changes into the entry's ignore flag.
     */
    public static class TaskView implements NewTaskScanner.IEntryViewHolder, CompoundButton.OnCheckedChangeListener {
        public NewTaskScanner.Entry mEntry;
        Context			mCtx;
        CheckBox    mCheck;
        View        mView;
        OnIgnoreChangeListener mOnIgnoreChangeListener; 
        
        public TaskView(Context ctx, NewTaskScanner.Entry e){
            mCtx = ctx;
            mEntry = e;
            // Back-link that onProgress uses to refresh this row and onTaskClean uses to find the
            // row to remove.
            mEntry.holder = this;
        }
        
        /**
         * Does nothing until create has built the view.
         */
        public void update() {
            if(mView != null){
                updateView(mCtx, mView);
            }
        }
        
        public View create(boolean anim, Context ctx, LayoutInflater inflater){
            mView = inflater.inflate(R.layout.listitem_sub_clean, null);
            updateView(ctx, mView);
            mView.setTag(this);
            // When anim is false, the content container's layout animation is cleared so the row
            // appears without it.
            cancelAnimation(anim);
            return mView;
        }
        
        private void cancelAnimation(boolean anim){
            if(!anim){
                ((LinearLayout)mView.findViewById(R.id.listitem_sub_ctn_content)).setLayoutAnimation(null);
            }
        }
        
        public void updateView(Context ctx, View view) {
            TextView tvName = (TextView)view.findViewById(R.id.listitem_sub_name);
            TextView tvDes  = (TextView)view.findViewById(R.id.listitem_sub_des);
            ImageView ivIcon = (ImageView)view.findViewById(R.id.listitem_sub_icon);
            mCheck = (CheckBox)mView.findViewById(R.id.listitem_sub_check);
            
            tvName.setText(mEntry.label);
            tvDes.setText(getBrief());
            ivIcon.setImageDrawable(mEntry.icon);
            // A checked box means the entry will be cleaned, so it shows the inverse of ignore.
            mCheck.setChecked(!mEntry.ignore);
            mCheck.setOnCheckedChangeListener(this);
        }
        
        public static interface OnIgnoreChangeListener {
            void onIgnoreChecked(TaskView entry);
        }
        
        /**
         * Puts the entry's memory, formatted by Formatter.formatFileSize, into the taskmgr_detail
         * string.
         */
        public String getBrief() {
            return mCtx.getString(R.string.taskmgr_detail, 
                    Formatter.formatFileSize(mCtx, mEntry.memory));
        }
        
        public void setOnIgnoreChangeListener(OnIgnoreChangeListener listener) {
            mOnIgnoreChangeListener = listener;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking marks the entry ignored, and the listener then updates the select-all
            // button.
            mEntry.ignore = !isChecked;
            if(mOnIgnoreChangeListener != null) {
                mOnIgnoreChangeListener.onIgnoreChecked(this);
            }
        }
        
        /**
         * Kills the entry's background processes by package id but leaves the adapter alone, so
         * callers remove the row themselves.
         */
        public void stopSelf(ActivityManager activityManager) {
            if(mEntry != null) {
                AppUtil.killBackgroundProcesses(activityManager, mEntry.id);
            }
            
        }
    }
}
