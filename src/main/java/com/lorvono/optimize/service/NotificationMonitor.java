/*
 * Keeps the ongoing notification in step with the "bkgndclean.notification" setting. It checks
 * once at init and again on every "oem9_broadcast_notification_show" broadcast, opening or closing
 * the notification through NotificationMrg.
 */
package com.lorvono.optimize.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvono.cmm.Settings;

class NotificationMonitor extends Monitor {

	private NotificationManager notificationManager;
	private NotificationMrg notificationMrg;
	
	public NotificationMonitor(Context ctx) {
		super(ctx);
	}

	@Override
	void doInit() {	
		// These fields are set in doInit because it runs from the Monitor constructor, before this
		// class's constructor body.
		notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMrg = new NotificationMrg(mCtx, notificationManager);
		setNotificationState();	
	}

	@Override
	void handleOnReceive(Intent intent) {
		setNotificationState();
	}
	/**
	 * Description: 根据设置显示或关闭常驻通知
	 */
	private void setNotificationState() {
		boolean isShow = Settings.getBoolean(mCtx,
				"bkgndclean.notification", false);
		if (isShow) {
			// open posts a freshly built notification, and only then can setNotificationDes fill
			// in its description. close cancels id 1.
			notificationMrg.open();
			notificationMrg.setNotificationDes();				
		} else {
			notificationMrg.close();
		}
	}

	@Override
	protected void addAction(IntentFilter filter) {
		filter.addAction("oem9_broadcast_notification_show");
	}

}
