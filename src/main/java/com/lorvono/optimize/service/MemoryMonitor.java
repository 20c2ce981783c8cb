/*
 * Raises a background-clean request whenever memory use passes a configured threshold, checking
 * every 30 seconds on a repeating alarm. doInit schedules the alarm. A limit-change broadcast
 * reschedules it with the freshly read threshold, and each alarm broadcast runs checkMemory.
 */
package com.lorvono.optimize.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize.MemoryHelper;

class MemoryMonitor extends Monitor {

	/**
	 * The threshold is used memory on a 0-10 scale, and -1 turns the check off.
	 */
	private long mlMemoryLimitClean;
	private PendingIntent pendingMemoryClean;
	
	
	public MemoryMonitor(Context ctx) {
		super(ctx);
	}
 
	@Override
	void doInit() {
		setMemoryCleanAlarm();		
	}

	/**
	 * Description: 检查内存阈值
	 */
	private void checkMemory() {
		long avail = MemoryHelper.getAvailMemory(mCtx);
        long total = MemoryHelper.getTotalMemory(mCtx);
        double mem = (double) avail / (double) total;
        // This turns the free fraction into used tenths. For example, 300 available of 1000 total
        // gives 0.3, then (1-0.3)*10 = 7.0, which exceeds a limit of 6 and sends the clean
        // broadcast.
        mem = (1d - mem) * 10d;
        if (mem > mlMemoryLimitClean) {
        	Intent intent = new Intent("oem9_broadcast_clean");
        	intent.putExtra("type", Command.CLEAN_TYPE_BACKGROUND);
        	mCtx.sendBroadcast(intent);
        }
	}
	
	
	/**
	 * 设置内存自动清理定时
	 */
	private void setMemoryCleanAlarm() {
		AlarmManager alarmManager = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		// The old alarm is cancelled first so that rescheduling never leaves a second alarm
		// running.
		if (pendingMemoryClean != null) {
			alarmManager.cancel(pendingMemoryClean);
			pendingMemoryClean = null;
		}

		mlMemoryLimitClean = Settings.getLong(mCtx,
				"bkgndclean.memtomax.clean",
				-1L);
		// Returning here after the cancel means a limit of -1 stops all further checks.
		if (mlMemoryLimitClean == -1)
			return;
		Intent intent = new Intent("oem9_broadcast_check_memory");
		pendingMemoryClean = PendingIntent.getBroadcast(mCtx,
				3, intent,
				3);
		// 每 30 秒检查一次内存
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, 
				30000L, pendingMemoryClean);
	}

	@Override
	void handleOnReceive(Intent intent) {
		String action = intent.getAction();
		if ("oem9_broadcast_memory_limit_clean".equals(action)) {
			setMemoryCleanAlarm();
		}else if ("oem9_broadcast_check_memory".equals(action)) {
			checkMemory();
		}
	}

	@Override
	void addAction(IntentFilter filter) {
		// Both actions must be in the filter so that the alarm's own broadcast reaches this
		// receiver after start.
		filter.addAction("oem9_broadcast_memory_limit_clean");
		filter.addAction("oem9_broadcast_check_memory");
	}

}
