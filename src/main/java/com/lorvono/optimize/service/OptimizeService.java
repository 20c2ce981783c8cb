/*
 * Runs as a foreground service that owns the monitor set. onCreate resets the clean-run flag,
 * enters the foreground and starts the monitors, and onStartCommand ensures they are started too.
 * onStartCommand then turns the start extras into broadcasts: a boot flag becomes a wake-up check,
 * and any other extras are forwarded as a clean request. onDestroy stops every monitor.
 * startService launches the service by action only when it is not found among the running
 * services.
 */
package com.lorvono.optimize.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lorvono.cmm.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OptimizeService extends Service {

	/**
	 * The foreground notification id is chosen once, when the class loads.
	 */
	private static final int ID = new Random(System.currentTimeMillis()).nextInt() * 1000;
	private List<Monitor> mlistMonitor;

	@Override
	public void onCreate() {
		super.onCreate();

		// 重置清理运行状态
		((AppContext) getApplication()).setCleanRunState(false);
		
		// An empty Notification is enough to move the service into the foreground.
		startForeground(ID, new Notification());
		registerReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 
		// The null check inside registerReceiver means repeated start commands do not register the
		// receivers twice.
		registerReceiver();

		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.getBoolean("ACTION_BOOT_COMPLETED")) {
					// started after boot: ask for the wake-up check
					Intent i = new Intent("oem9_broadcast_check_wake_up");
					i.putExtra("ACTION_BOOT_COMPLETED", true);
					sendBroadcast(i);
				} else {
					// Any other extras, such as a clean "type", are forwarded unchanged in the
					// clean broadcast.
					Intent i = new Intent("oem9_broadcast_clean");
					i.putExtras(bundle);
					sendBroadcast(i);
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {		
		((AppContext) getApplication()).setCleanRunState(false);
		if(mlistMonitor!=null) {
			for (Monitor m : mlistMonitor) {
				m.stop();
			}
			// Clearing the list lets a later registerReceiver call build and start a fresh set.
			mlistMonitor = null;
		}
		super.onDestroy();
	}

	/**
	 * Description: 注册广播接收
	 */
	private void registerReceiver() {
		if(mlistMonitor!=null) return;
		// Each monitor's doInit runs at construction, and then all of them are started in this
		// order.
		mlistMonitor = new ArrayList<Monitor>();
		mlistMonitor.add(new CleanExeMonitor(this));
		mlistMonitor.add(new CleanRecyleMonitor(this));
		mlistMonitor.add(new DayCleanMonitor(this));
		mlistMonitor.add(new MemoryMonitor(this));
		mlistMonitor.add(new ProcessFloatMonitor(this));
		mlistMonitor.add(new NotificationMonitor(this));
		mlistMonitor.add(new ScreenMonitor(this));
		mlistMonitor.add(new WifiMonitor(this));
		mlistMonitor.add(new CustomWakeUpMonitor(this));
		for (Monitor m : mlistMonitor) {
			m.start();
		}		
	}

	/**
	 * Description: start the Service
	 */
	public static void startService(Context ctx) {
		if (!isServiceAlive(ctx)) {
			Intent intent = new Intent("com.lorvono.optimize.service.OptimizeOem9Service");
			// setPackage limits the action-based intent to this app's own service.
			intent.setPackage(ctx.getPackageName());
			ctx.startService(intent);
		}
	}

	/**
	 * Description: 判断service是否在运行
	 *
	 * @return true 运行 false 未运行
	 */
	private static boolean isServiceAlive(Context ctx) {
		boolean isAlive = false;
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Up to 100 running services are scanned, and the match is by class name string.
		List<RunningServiceInfo> serviceList = am.getRunningServices(100);
		for (RunningServiceInfo service : serviceList) {
			if ("com.lorvono.optimize.service.OptimizeOem9Service".equals(service.service
					.getClassName())) {
				isAlive = true;
				break;
			}
		}

		return isAlive;
	}

}
