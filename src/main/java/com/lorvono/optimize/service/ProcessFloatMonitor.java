/*
 * Ties the floating bubble to settings and broadcasts: it shows or hides the bubble when the float
 * setting changes and rebuilds it on configuration changes. After a clean started from the bubble,
 * it toasts what was freed and shows the bubble again.
 */
package com.lorvono.optimize.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize.MemoryHelper;
import com.lorvono.optimize.accelerate.Result;
import com.lorvono.optimize.widget.NewDataToast;
import com.lorvono.optimize_oem9.R;

public class ProcessFloatMonitor extends Monitor {
	private ProcessFloatManager mFloatView;
	public ProcessFloatMonitor(Context ctx) {
		super(ctx);
	}

	@Override
	void doInit() {
		// The setting is applied right away, so the bubble appears at init when enabled.
		mFloatView = new ProcessFloatManager(mCtx);
		setState();
	}
	@Override
	public void stop() {
		super.stop();
		mFloatView.dismiss();
	}
	
	@Override
	void addAction(IntentFilter filter) {
		filter.addAction("oem9_broadcast_process_float");
		filter.addAction("oem9_broadcast_float_clean_over");
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
	}

	@Override
	void handleOnReceive(Intent intent) {
		if(intent.getAction().equals("oem9_broadcast_process_float")) {
			setState();
		} else if(intent.getAction().equals("oem9_broadcast_float_clean_over")) {
			// The clean-over intent must carry a Serializable Result under "result".
			Result result = (Result)intent.getExtras().getSerializable("result");
			String textShow = buildResultString(result);
			NewDataToast.makeText(mCtx, textShow).show();
			setState();
		} else if(intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
			// A configuration change rebuilds the bubble only if it is enabled and the manager
			// exists.
			boolean isShow = Settings.getBoolean(mCtx, "bkgndclean.process.float", true);
			if(isShow && mFloatView != null)
				mFloatView.orientionChanged();
		}
		
	}
	
	private void setState() {
		boolean isShow = Settings.getBoolean(mCtx, "bkgndclean.process.float", true);
		if(isShow)
			mFloatView.show();
		else
			mFloatView.dismiss();
	}

	private String buildResultString(Result result) {
		String textShow = "";
		boolean isCleanTask = Settings.getBoolean(mCtx, "bkgndclean.item.task", true);
		// Freed memory is current available memory minus the value stored at launch, e.g. 1.5 GB
		// now and 1.2 GB before give 300 MB; after the reset to 0, a clean with no stored value
		// counts all available memory.
		long memValue = MemoryHelper.getAvailMemory(mCtx) - mFloatView.getMemAvail();
		mFloatView.resetMemAvail();
		
		if (isCleanTask) {
			// With task cleaning on, nothing freed and no cache or history found returns the
			// no-need text at once.
			if (memValue <= 0 && result.cacheSize == 0
					&& result.historyCount == 0) {
				textShow = mCtx.getString(
						R.string.main_no_need_accelerate);
				return textShow;
			}

			if (memValue > 0 && result.taskCount > 0) {
				textShow += mCtx.getString(R.string.widget_clean_item_task)
						+ mCtx.getString(
								R.string.accelerate_over_tip_format1,
								Formatter.formatFileSize(mCtx,
										memValue < 0 ? 0
												: memValue), result.taskCount);
			}
		}

		boolean isCleanCache = Settings.getBoolean(mCtx, "bkgndclean.item.cache", false);
		if (isCleanCache && result.cacheSize > 0) {
			// Lines for tasks, cache and history are joined with newlines; if none is added, the
			// no-need text is used.
			if (!TextUtils.isEmpty(textShow)) {
				textShow += "\n";
			}
			textShow += mCtx.getString(R.string.widget_clean_item_cache)
					+ mCtx.getString(
							R.string.accelerate_over_tip_format1,
							Formatter.formatFileSize(mCtx,
									result.cacheSize), result.cacheCount);
		}

		boolean isCleanHistory = Settings.getBoolean(mCtx, "bkgndclean.item.history", false);
		if (isCleanHistory && result.historyCount > 0) {
			if (!TextUtils.isEmpty(textShow)) {
				textShow += "\n";
			}
			textShow += mCtx.getString(R.string.widget_clean_item_history)
					+ mCtx.getString(
							R.string.accelerate_over_tip_format2,
							result.historyCount);
		}

		if (TextUtils.isEmpty(textShow)) {
			textShow = mCtx.getString(
					R.string.main_no_need_accelerate);
		}
		
		return textShow;
	}

}
