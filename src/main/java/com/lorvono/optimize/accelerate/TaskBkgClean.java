/*
 * Task step of the background clean. When the task setting (default true) is on and a direct scan
 * is requested, a NewTaskScanner runs without UI. Each entry not marked ignore has its background
 * processes killed through AppUtil and is counted. The count goes to the listener when the scanner
 * completes, or immediately when the setting is off.
 */
package com.lorvono.optimize.accelerate;

import android.app.ActivityManager;
import android.content.Context;

import com.lorvono.cmm.Settings;
import com.lorvono.scan.AppUtil;
import com.lorvono.scan.Executer;
import com.lorvono.scan.NewTaskScanner;

public class TaskBkgClean extends Executer.CallBack {
	private NewTaskScanner mScanner;
	private Context mCtx;
	/**
	 * start sets this to STEP_SCANNING, and onComplete moves it to STEP_SCANED.
	 */
	private int mnState = 0;

    public static final int STEP_SCANNING = 0;
    public static final int STEP_SCANED = 1;	
    public static final int STEP_CLEANING = 2;
    public static final int STEP_CLEAED = 3;
    public static final int STEP_TIP = 4;
    public static final int STEP_LOADING = 5;
    
    /**
     * Never reset, so it accumulates across repeated start calls on one instance.
     */
    int countCleanedTask = 0;
    
    private ActivityManager mActManager;
    CompleteListener listener;
    
	public TaskBkgClean(Context ctx) {
		mCtx = ctx;
		mActManager = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	@Override
	public Executer.IEntry onExcute(Executer exe, Executer.IEntry entry) {
		// Called for each entry the scanner yields; returns null whatever onTaskFind returns.
		onTaskFind(exe, (NewTaskScanner.Entry)entry);		
		return null;
	}	
	
	private Executer.IEntry onTaskFind(Executer exe, NewTaskScanner.Entry task) {
		
		if (!task.ignore) {
			AppUtil.killBackgroundProcesses(mActManager, task.id);
			countCleanedTask++;
		}
		return task;
	}
	
	@Override
	public synchronized void onComplete(Executer exe, boolean bCanceled) {
		if (mnState == STEP_CLEANING) {		
			mnState = STEP_CLEAED;
		} else if (mnState == STEP_SCANNING) {
			mnState = STEP_SCANED;
		}
		
		if (listener != null) {
			listener.taskCleanComplete(countCleanedTask);
		}	
	}

	public synchronized boolean start(boolean bDirectScan) {
		boolean bCleanTask = Settings.getBoolean(mCtx, "bkgndclean.item.task", true);
		if (!bCleanTask) {
			if (listener != null)
				listener.taskCleanComplete(countCleanedTask);	
		} else {
			// Cancels any earlier scan first, so only one scanner drives this callback.
			if (mScanner != null) {
				mScanner.cancel(true);
				mScanner = null;
			}			
			
			// With bDirectScan false, only the earlier scan is cancelled and no completion is
			// reported.
			if (bDirectScan) {
				mnState = STEP_SCANNING;
				mScanner = new NewTaskScanner(mCtx);
				mScanner.setCallback(this);
				mScanner.setShowUI(false);
				mScanner.execute();				
			} 
		}
		
		// Returns true on every path, including when the setting is off.
		return true;
	}
	
	public synchronized boolean stop(boolean bInterrupt) {
		if (mScanner != null) {
			mScanner.cancel(bInterrupt);
			mScanner = null;
		}
		
		// Always returns false, whether or not a scan was cancelled.
		return false;
	}
	
	public void setCleanComplete(CompleteListener listener) {
		this.listener = listener;
	}
	
	
    public interface CompleteListener {
    	public void taskCleanComplete(int count);
    }
}
