/*
 * Runs three background clean steps in a fixed order: history, then tasks, then cache. Each step's
 * completion callback stores its count in the shared Result and starts the next step. When
 * cleanType is the widget type, a broadcast carries flag 0, 1 or 2 as each step finishes. The
 * AccelerateComplete listener receives the Result only after the cache step.
 */
package com.lorvono.optimize.accelerate;

import android.content.Context;
import android.content.Intent;

import com.lorvono.optimize.service.Command;

public class BkgClean implements  TaskBkgClean.CompleteListener, HistoryBkgClean.CompleteListener,
			CacheBkgClean.CompleteListener {
	private Result result;
	AccelerateComplete listener;
	private Context ctx;
	private int cleanType;
	
	
	public BkgClean(Context ctx, int cleanType) {
		this.ctx = ctx;
		this.cleanType = cleanType;
		result = new Result();
	}
	
	/**
	 * When history cleaning is off, completion is called directly with 0, so the task and cache
	 * steps still run.
	 */
	public void startAccelerate() {
		//判断是否需要history clean
		HistoryBkgClean clean = new HistoryBkgClean(ctx);
		if (clean.isNeedToClean()) {
			clean.setCleanComplete(this);
			clean.execute();
		} else {
			historyCleanComplete(0);
		}
	}
	
	private void taskClean() {
		TaskBkgClean taskClean = new TaskBkgClean(ctx);
		taskClean.setCleanComplete(this);
		taskClean.start(true);
	}
	
	private void cacheClean() {
		CacheBkgClean scan = new CacheBkgClean(ctx);
		scan.setScanComplete(this);
		scan.start();
	}
	
	/**
	 * Last step of the chain. Both the flag-2 broadcast and the final callback go out only when a
	 * listener has been set.
	 */
	@Override
	public void scanComplete(long size, int cacheCount) {
		result.cacheSize = size;
		result.cacheCount = cacheCount;
		if (listener != null) {
			sendBroadcast(2);
			listener.AccelerateComplete(result);
		}
	}

	@Override
	public void historyCleanComplete(int count) {
		result.historyCount = count;
		sendBroadcast(0);
		taskClean();
	}

	@Override
	public void taskCleanComplete(int count) {
		result.taskCount = count;
		sendBroadcast(1);
		cacheClean();
	}
	
	/**
	 * Flag 0 marks history done, 1 marks tasks done and 2 marks cache done; other clean types send
	 * nothing.
	 */
	private void sendBroadcast(int flag) {
		if (cleanType == Command.CLEAN_TYPE_WIDGET) {// 桌面悬浮窗
			Intent intent = new Intent();
			intent.putExtra("flag", flag);
			intent.setAction("oem9_broadcast_widget_clean");
			ctx.sendBroadcast(intent);
		}
	}

	public void setCleanComplete(AccelerateComplete listener) {
		this.listener = listener;
	}
	
	public interface AccelerateComplete {
		public void AccelerateComplete(Result data);
	}
}
