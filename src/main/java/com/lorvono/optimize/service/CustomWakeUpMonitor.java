/*
 * Maintains a wake-up alarm that fires ACTION_EXECUTE_WAKE_UP every three days, but only while no
 * automatic clean is enabled. On BROADCAST_CHECK_WAKE_UP it checks the cleaning settings and sets
 * or cancels the alarm; BROADCAST_CANCEL_WAKE_UP cancels it. The time each alarm is set is saved
 * in Settings. After a reboot, the first trigger is shortened by the time already elapsed.
 */
package com.lorvono.optimize.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lorvono.cmm.Settings;

public class CustomWakeUpMonitor extends Monitor {
	public static final String KEY_WAKE_UP_CURRENT_TIME = "wake_up_current_time";
	private PendingIntent pending;
	/**
	 * Three days in milliseconds, 259200000. This fits in an int, so the int product does not
	 * overflow.
	 */
	public static long TIME_LIMIT = 3 * 24 * 60 * 60 * 1000;
	// 如果是开机重启的情况
	private boolean isAfterBoot = false;

	public CustomWakeUpMonitor(Context ctx) {
		super(ctx);
	}

	@Override
	void doInit() {

	}

	@Override
	void addAction(IntentFilter filter) {
		filter.addAction(Command.BROADCAST_CHECK_WAKE_UP);
		filter.addAction(Command.BROADCAST_CANCEL_WAKE_UP);
	}

	@Override
	void handleOnReceive(Intent intent) {
		String action = intent.getAction();
		if (Command.BROADCAST_CHECK_WAKE_UP.equals(action)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// A missing key reads as false and leaves the flag unchanged. Once set, the flag
				// stays true for the life of this object.
				boolean isReboot = bundle.getBoolean("ACTION_BOOT_COMPLETED");
				if (isReboot)
					isAfterBoot = true;
			}
			checkWakeUpCondition();
		} else if (Command.BROADCAST_CANCEL_WAKE_UP.equals(action)) {
			setWakeUpAlarm(false);
		}

	}

	/**
	 * @param isSet
	 *            为true表示设置唤醒，否则取消
	 */
	private void setWakeUpAlarm(boolean isSet) {

		AlarmManager alarmManager = (AlarmManager) mCtx
				.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the previous pending intent first keeps at most one schedule alive.
		if (pending != null) {
			alarmManager.cancel(pending);
			pending = null;
		}
		if (isSet) {
			Intent intent = new Intent(Command.ACTION_EXECUTE_WAKE_UP);
			pending = PendingIntent.getBroadcast(mCtx, 5, intent, 5);
			// 如果是开机重启结束的，
			long triggerTime = TIME_LIMIT;
			// Example: if the saved time is 1 day old, resultTime is 86400000 and the first
			// trigger comes in 2 days. If it is over 3 days old, the alarm fires at once. A saved
			// time of 0, or a clock that moved backwards, keeps the full 3 days.
			if (isAfterBoot) {
				long wake_up_current_time = getSavedTime();
				if (wake_up_current_time > 0) {
					long resultTime = System.currentTimeMillis()
							- wake_up_current_time;
					// 上一次时间已经超出范围
					if (resultTime > TIME_LIMIT) {
						triggerTime = 0;
					} else if (resultTime > 0) {
						triggerTime = TIME_LIMIT - resultTime;
					}
				}
			}

			// After the first trigger the alarm repeats every three days, and saving the current
			// time makes a later reboot measure from this reset.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + triggerTime, TIME_LIMIT,
					pending);

			// 记录重置唤醒闹钟的时间
			saveCurrentTime(System.currentTimeMillis());

		} else {
			// Zero marks that no alarm is set, so the > 0 check in setWakeUpAlarm skips the
			// catch-up.
			saveCurrentTime(0);
		}
	}

	private long getSavedTime() {
		return Settings.getLong(mCtx, KEY_WAKE_UP_CURRENT_TIME, 0L);
	}

	private void saveCurrentTime(long time) {
		Settings.set(mCtx, KEY_WAKE_UP_CURRENT_TIME, time);
	}

	private void checkWakeUpCondition() {

		// 没有开启任何自动清理时设置唤醒，否则取消
		if (!isAutoCleanRun()) {
			setWakeUpAlarm(true);
		} else {
			setWakeUpAlarm(false);
		}
	}

	/**
	 * Returns true as soon as any of the four automatic cleans is enabled, checked in order.
	 */
	private boolean isAutoCleanRun() {
		boolean isAutoClean = false;
		// 屏幕关闭清理
		boolean mbScreenOffClean = Settings.getBoolean(mCtx,
				"bkgndclean.srnf.do", false);
		isAutoClean = mbScreenOffClean;
		if (isAutoClean)
			return true;

		// 时间清理
		String mstrTimeClean = Settings.getString(mCtx,
				"bkgndclean.timer.clean", "0-00:00");
		// Takes the flag before the first '-': "1-07:30" counts as on, and the default "0-00:00"
		// as off. The sentinels -60000 and -1 below mark the other two cleans as off.
		isAutoClean = !(mstrTimeClean.split("-")[0].equalsIgnoreCase("0"));
		if (isAutoClean)
			return true;
		// 定时清理
		long mlTimeClean = Settings.getLong(mCtx, "bkgndclean.reg.cycle",
				-60000L);
		isAutoClean = (mlTimeClean != -60000L);
		if (isAutoClean)
			return true;

		// 内存达到上限清理
		long mlMemToMaxClean = Settings.getLong(mCtx,
				"bkgndclean.memtomax.clean", -1L);
		isAutoClean = (mlMemToMaxClean != -1L);
		if (isAutoClean)
			return true;
		
		return false;
	}

}
