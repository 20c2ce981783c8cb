/*
 * Builds and posts this app's notifications. An instance manages the ongoing notification, id 1,
 * with a custom layout: open builds and posts it, setNotificationDes fills its description and
 * posts again, and close cancels it. The static helpers post one-off notifications that disappear
 * when tapped. The Wi-Fi helper uses id 2 and opens Wi-Fi settings; the accelerate helper uses id
 * 3. Both wake-up helpers use id 4, so either one replaces the other.
 */
package com.lorvono.optimize.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lorvono.optimize.MainActivity;
import com.lorvono.optimize.StorageHelper;
import com.lorvono.optimize_oem9.R;

public class NotificationMrg {
	Context ctx;
	NotificationManager notificationManager;
	Notification notification;
	RemoteViews mviewNotification;
	public NotificationMrg(Context ctx, NotificationManager notificationManager) {
		this.ctx = ctx;
		this.notificationManager = notificationManager;
	}
	
	public void open() {
		notification = getNotification();
		// Posting again under the same id replaces the notification already shown.
		notificationManager.notify(1, notification);
	}
	
	public void close() {
		notificationManager.cancel(1);
		notification = null;
	}
	
	/**
	 * Description: 显示描述内容
	 */
	public void setNotificationDes() {
		// This does nothing if open was never called or close has already run.
		if (notification == null)
			return;

		String des = ctx.getString(R.string.notification_des_show_setting);
		// The stored RemoteViews is changed in place and then posted again, because changes reach
		// the shown notification only when it is posted.
		notification.contentView.setTextViewText(R.id.notification_des, des);
		notificationManager.notify(1, notification);
	}
	
	
	/**
	 * Description: getting notification
	 */
	private Notification getNotification() {
		Notification n = new Notification();
		// The notification cannot be swiped away or removed by clearing all notifications; only
		// close removes it.
		n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		n.icon = R.drawable.ic_launcher;
		n.contentView = getView();	
		n.contentIntent = getPending();
		
		
		return n;
	}
	
	
		/**
		 * Description: 获得返回view
		 */
		private RemoteViews getView() {
			RemoteViews mviewNotification = new RemoteViews(ctx.getPackageName(),
					R.layout.view_notification);
			mviewNotification.setTextViewText(R.id.notification_title, ctx
					.getString(R.string.app_name));
			// The description starts empty until setNotificationDes fills it.
			mviewNotification.setTextViewText(R.id.notification_des, "");
			mviewNotification.setImageViewResource(R.id.notification_icon,
					R.drawable.ic_launcher);
			
			return mviewNotification;
		}

		/**
		 * Description: 返回一个延迟意图
		 */
		private PendingIntent getPending() {
			Intent intent = new Intent(ctx, MainActivity.class);
			// This extra lets MainActivity know it was opened from the ongoing notification.
			intent.putExtra("STATUS_INPUT", true);
			// FLAG_UPDATE_CURRENT reuses a matching PendingIntent but replaces its extras with
			// these.
			return PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		
		public static void SendWifiNotification(Context context) {

			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = new Notification();
			n.icon = R.drawable.ic_launcher;

			n.tickerText = context.getString(R.string.wifi_notification_tickertext);
			n.when = System.currentTimeMillis();
			// Tapping this notification dismisses it.
			n.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intentOptimize = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			PendingIntent pi = PendingIntent.getActivity(context, 0,
					intentOptimize, 0);
			n.setLatestEventInfo(context, context.getString(R.string.wifi_notification_tickertext),
					context.getString(R.string.wifi_notification_des), pi);			
			manager.notify(2, n);
		}
		
		
		public static void SendAccelerateNotification(Context context,long cacheSize,int historyCount,String  taskCount) {

			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = new Notification();
			n.icon = R.drawable.ic_launcher;

			n.tickerText = context.getString(R.string.accelerate_notification_tickertext);
			n.when = System.currentTimeMillis();
			n.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intentOptimize = new Intent(context,MainActivity.class);
			PendingIntent pi = PendingIntent.getActivity(context, 0,
					intentOptimize, 0);
			
			// The arguments are taskCount, the formatted cache size, then historyCount. The string
			// resource must use placeholders of matching types in that order.
			String des=String.format(context.getString(R.string.accelerate_notification_des),taskCount,StorageHelper.formatSize(context, cacheSize),historyCount);
			n.setLatestEventInfo(context, context.getString(R.string.accelerate_notification_tickertext),
					des, pi);			
			manager.notify(3, n);
		}
		
		public static void SendPlainWakeUpNotification(Context context) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = new Notification();
			n.icon = R.drawable.ic_launcher;

			n.tickerText = context.getString(R.string.wake_up_notify_title);
			n.when = System.currentTimeMillis();
			n.flags  = Notification.FLAG_AUTO_CANCEL;
			Intent intentOptimize = new Intent(context,MainActivity.class);
			PendingIntent pi = PendingIntent.getActivity(context, 0,
					intentOptimize, 0);
			
			String des = context.getString(R.string.wake_up_notify_content);
			n.setLatestEventInfo(context, context.getString(R.string.wake_up_notify_title),
					des, pi);			
			manager.notify(4, n);
		}
		
		public static void SendWakeUpNotification(Context context) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification n = new Notification();
			n.icon = R.drawable.ic_launcher;
			n.when = System.currentTimeMillis();
			n.flags = Notification.FLAG_AUTO_CANCEL;
			
	
			RemoteViews mviewNotification = new RemoteViews(context.getPackageName(),
					R.layout.view_notification_wakeup);
			mviewNotification.setTextViewText(R.id.notification_title, context
					.getString(R.string.wake_up_notify_content));
			mviewNotification.setImageViewResource(R.id.notification_icon,
					R.drawable.ic_launcher);
			// This variant uses its own layout, while SendPlainWakeUpNotification uses the
			// standard one.
			n.contentView = mviewNotification;
			 
			Intent intentOptimize = new Intent(context,MainActivity.class);
			PendingIntent pi = PendingIntent.getActivity(context, 0,
					intentOptimize, 0);
			n.contentIntent = pi;
			
			manager.notify(4, n);
		}
		
}
