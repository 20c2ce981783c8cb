/*
 * Runs a clean when BROADCAST_CLEAN arrives with a nonzero type extra. A run flag on the
 * application context keeps cleans from overlapping: it is set before BkgClean starts and cleared
 * in the completion callback. For a background clean, the callback may post a notification showing
 * the memory freed. Other types report by broadcasting the Result under a type-specific action.
 */
package com.lorvono.optimize.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Formatter;

import com.lorvono.cmm.AppContext;
import com.lorvono.cmm.Settings;
import com.lorvono.optimize.MemoryHelper;
import com.lorvono.optimize.accelerate.BkgClean;
import com.lorvono.optimize.accelerate.Result;

public class CleanExeMonitor extends Monitor {

	/**
	 * Available memory read just before the clean. It is subtracted from the later reading to
	 * estimate how much was freed.
	 */
	private long oldMemAvail;
	/**
	 * Type of the current clean. It is read from the intent and checked again in the completion
	 * callback.
	 */
	int cleanType;

	public CleanExeMonitor(Context ctx) {
		super(ctx);
	}

	@Override
	void doInit() {

	}

	@Override
	void addAction(IntentFilter filter) {
		filter.addAction(Command.BROADCAST_CLEAN);
	}

	private boolean onIntent(Intent intent) {
		boolean isRun = false;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// getInt returns 0 when the key is absent, and 0 counts as no request; 1 to 4 are the
			// Command clean types.
			cleanType = bundle.getInt(Command.CLEAN_TYPE);
			if (cleanType != 0) {
				isRun = true;
			}
		}
		return isRun;
	}

	@Override
	void handleOnReceive(Intent intent) {
		// The type is read only when no clean runs, so a dropped request cannot change it.
		if (!((AppContext) (mCtx.getApplicationContext())).getCleanRunState() && onIntent(intent))
			doCleanAction();

	}

	private void doCleanAction() {
		// 判断其他清理是否已经运行
		boolean isCleanRunning = ((AppContext) (mCtx.getApplicationContext()))
				.getCleanRunState();

		if (!isCleanRunning) {
			((AppContext) (mCtx.getApplicationContext()))
					.setCleanRunState(true);
			// Measured after the flag is set and before BkgClean starts, so the later difference
			// covers this clean.
			oldMemAvail = MemoryHelper.getAvailMemory(mCtx);
			BkgClean bkgClean = new BkgClean(mCtx, cleanType);
			bkgClean.setCleanComplete(new BkgCleanCompleteListener());
			bkgClean.startAccelerate();

		}
	}

	class BkgCleanCompleteListener implements BkgClean.AccelerateComplete {

		@Override
		public void AccelerateComplete(Result result) {

			((AppContext) (mCtx.getApplicationContext()))
					.setCleanRunState(false);
			// 后台进程清理
			if (Command.CLEAN_TYPE_BACKGROUND == cleanType) {
				boolean mbAccelerateTip = Settings.getBoolean(mCtx,
						"bkgndclean.accelerate.tip", false);
				if (mbAccelerateTip) {

					// Example: 300 MB free before and 420 MB after gives 120 MB. A negative
					// result, when memory shrank meanwhile, is shown as 0.
					long memValue = MemoryHelper.getAvailMemory(mCtx)
							- oldMemAvail;
					String strMemValue = Formatter
							.formatFileSize(mCtx, (memValue < 0) ? 0 : memValue);
					NotificationMrg.SendAccelerateNotification(mCtx,
							result.cacheSize, result.historyCount, strMemValue);
				}
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("result", result);
				intent.putExtras(bundle);

				// Types 1, 2 and 4 each match exactly one of these checks, which sets the
				// completion action.
				if (Command.CLEAN_TYPE_FOREGROUND == cleanType)
					intent.setAction(Command.Broadcast_ACCELERATE_CLEAN_OVER);
				if (Command.CLEAN_TYPE_WIDGET == cleanType)
					intent.setAction(Command.Broadcast_WIDGET_CLEAN_OVER);
				if (Command.CLEAN_TYPE_FLOAT == cleanType)
					intent.setAction(Command.Broadcast_FLOAT_CLEAN_OVER);

				mCtx.sendBroadcast(intent);
			}

		}
	}

}
