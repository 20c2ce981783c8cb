/*
 * On each broadcast it receives, it posts the wake-up notification and stores the current time in
 * milliseconds under "wake_up_current_time".
 */
package com.lorvono.optimize.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvono.cmm.Settings;

public class WakeUpReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationMrg.SendWakeUpNotification(context);
		Settings.set(context, "wake_up_current_time", System.currentTimeMillis());
	}
}
