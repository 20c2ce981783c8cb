/*
 * Runs history processors in the background, driven by the class names in the proc_all string
 * array. Names that have no History record, or one not marked ignored, load a HistroyProcesser.
 * Processors that are neither ProcCache instances nor unavailable are counted and posted to a
 * dedicated handler thread. On completion that thread's looper is told to quit, and the listener
 * receives the count of processors posted.
 */
package com.lorvono.optimize.accelerate;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize.history.History;
import com.lorvono.optimize.history.cleaner.HistroyProcesser;
import com.lorvono.optimize.history.proc.ProcCache;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.Executer;

public class HistoryBkgClean extends Executer {
	
	CompleteListener listener;
	/**
	 * Written on the background thread and read in onComplete; it counts posted processors, some
	 * of which may still be running when reported.
	 */
	int count = 0;
	MyHandler mHanlder;
	
	public HistoryBkgClean(Context ctx) {
		super(ctx);
		setCallback(new MCallBack());
		// Each instance gets its own thread, and posted processors run one at a time on it until
		// the run completes.
		HandlerThread handlerThread = new HandlerThread("handlerThread");
		handlerThread.start();
		mHanlder = new MyHandler(handlerThread.getLooper());
	}
	
	/**
	 * Reads the history setting, which defaults to false.
	 */
	public boolean isNeedToClean() {
		return Settings.getBoolean(mCtx, "bkgndclean.item.history", false);
	}
	
	class MyHandler extends Handler {
		public MyHandler() {
		}
		public MyHandler(Looper looper) {
			super(looper);
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		ContentResolver cr = mCtx.getContentResolver();
		String[] arr = mCtx.getResources().getStringArray(R.array.proc_all);
		for (final String className : arr) {
			// Cancellation stops further posting, but processors already posted still run.
			if (isCancelled()) {
				break;
			}
			
			History h = History.query(cr, className, "");
			
			// Given && binds tighter than ||, this holds when there is no record or the record is
			// not ignored.
			if (h != null && !h.isIgnore() || h == null) {
				final HistroyProcesser processer = HistroyProcesser.load(mCtx, className);
				if (!(processer instanceof ProcCache)) { 			
					if (processer.isAvailable()) {
						count++;
						mHanlder.post(new Runnable() {
	
							@Override
							public void run() {
								processer.execute();
							}
						});
					}
				}
			}
		}
		
		return null;
	}
	
	public class MCallBack extends Executer.CallBack {
		@Override
		public void onComplete(Executer exe, boolean bCanceled) {
			// The thread ends once the processors already posted have run.
			mHanlder.getLooper().quitSafely();
			if (listener != null) {
				listener.historyCleanComplete(count);
			}
		}
	}
	
	public void setCleanComplete(CompleteListener listener) {
    	this.listener = listener;
    }
	
	
	public interface CompleteListener {
    	public void historyCleanComplete(int count);
    }
}
