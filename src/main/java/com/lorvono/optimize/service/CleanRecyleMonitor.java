/*
 * Keeps a repeating alarm that broadcasts a background clean every period stored under
 * bkgndclean.reg.cycle. The alarm is rebuilt at init and whenever Broadcast_TIME_CLEAN arrives, so
 * changed settings take effect.
 */
package com.lorvono.optimize.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvono.cmm.Settings;

public class CleanRecyleMonitor extends Monitor {
	
	//定时清理广播
	private PendingIntent pendingTimeClean;

	public CleanRecyleMonitor(Context ctx) {
		super(ctx);
	}
	@Override
	void doInit() {
		setTimeCleanAlarm();
	}

	@Override
	void handleOnReceive(Intent intent) {
		setTimeCleanAlarm();			
	}

	@Override
	void addAction(IntentFilter filter) {
		filter.addAction(Command.Broadcast_TIME_CLEAN);		
	}
	
	// 时间清理
	private void setTimeCleanAlarm() {
		AlarmManager alarmManager = (AlarmManager) mCtx
				.getSystemService(Context.ALARM_SERVICE);

		// The old alarm is cancelled first, so a cycle that was turned off or changed cannot keep
		// the previous schedule.
		if (pendingTimeClean != null) {
			alarmManager.cancel(pendingTimeClean);
			pendingTimeClean = null;
		}

		// 设置定时
		long mlTimeClean = Settings.getLong(mCtx, "bkgndclean.reg.cycle",-60000L);
		// -60000 is the stored default and means the timed clean is off. Example: a cycle of
		// 3600000 first fires an hour from now, then every hour.
		if(mlTimeClean != -60000L) {
			Intent intent = new Intent(Command.BROADCAST_CLEAN);
			intent.putExtra(Command.CLEAN_TYPE, Command.CLEAN_TYPE_BACKGROUND);
			pendingTimeClean = PendingIntent.getBroadcast(mCtx, 0, intent, 0);	
			
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + mlTimeClean, mlTimeClean,
					pendingTimeClean);
		}
	}

}
