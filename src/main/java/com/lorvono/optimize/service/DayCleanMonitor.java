/*
 * Keeps a daily alarm that broadcasts a background clean at the time stored under
 * bkgndclean.timer.clean. The alarm is rebuilt at init and whenever Broadcast_DAY_TIME_CLEAN
 * arrives.
 */
package com.lorvono.optimize.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvono.cmm.Settings;

import java.util.Calendar;

public class DayCleanMonitor extends Monitor {

	
	private PendingIntent pendingDayTimeClean;

	public DayCleanMonitor(Context ctx) {
		super(ctx);
	}
	@Override
	void doInit() {
		setDayTimeCleanAlarm();
	}

	@Override
	void handleOnReceive(Intent intent) {
		setDayTimeCleanAlarm();	
	}

	@Override
	void addAction(IntentFilter filter) {
		filter.addAction(Command.Broadcast_DAY_TIME_CLEAN);		
	}
	
	
	// 天时间清理
	private void setDayTimeCleanAlarm() {
		AlarmManager alarmManager = (AlarmManager) mCtx
				.getSystemService(Context.ALARM_SERVICE);

		// The previous alarm is cancelled first, so a changed or disabled time cannot leave the
		// old schedule running.
		if (pendingDayTimeClean != null) {
			alarmManager.cancel(pendingDayTimeClean);
			pendingDayTimeClean = null;
		}

		// 设置定时
		String mstrDayTimeClean = Settings.getString(mCtx,
				"bkgndclean.timer.clean", "0-00:00");
		// The setting has the form flag-HH:MM, and flag "0" means off. For example, "1-23:05"
		// gives hour 23 and minute 5.
		String[] arr = mstrDayTimeClean.split("-");
		if(!arr[0].equalsIgnoreCase("0")){
			arr = arr[1].split(":");
			int hour =Integer.valueOf(arr[0]);
			int min = Integer.valueOf(arr[1]);
			
			
			Intent intent = new Intent(Command.BROADCAST_CLEAN);
			intent.putExtra(Command.CLEAN_TYPE, Command.CLEAN_TYPE_BACKGROUND);
			pendingDayTimeClean = PendingIntent.getBroadcast(mCtx, 1, intent, 1);
            Calendar calendar = Calendar.getInstance();  
            calendar.set(Calendar.HOUR_OF_DAY, hour);  
            // Only hour and minute are replaced, so the target keeps today's date and the current
            // seconds and milliseconds.
            calendar.set(Calendar.MINUTE, min);  
  			
  			
            long nowMillis = System.currentTimeMillis();
            long alarmMillis = calendar.getTimeInMillis();
            
            // If today's time has already passed, the first run moves to tomorrow. For example,
            // 23:05 set at 23:30 first fires at 23:05 the next day, then every 86400000 ms.
            if(nowMillis <= alarmMillis){
    			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
    					24 * 60*60*1000, pendingDayTimeClean);
            }else{
    			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis()+24*60*60*1000,
    					24 * 60*60*1000, pendingDayTimeClean);
            }

		}
	}

}
