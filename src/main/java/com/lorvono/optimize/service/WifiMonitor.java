/*
 * Turns Wi-Fi off automatically when the smart-Wi-Fi switch is on and the saved network list is
 * not empty. It reacts to Wi-Fi state, scan-result, list-change, switch and its own close-alarm
 * broadcasts. Each qualifying event goes through checkAutoWifi, which starts a CheckAutoWifiRun
 * thread. That thread builds a WifiConnectExe from the list and, from its checkState and
 * connectWifi results, either cancels a pending close or calls closeWifi. closeWifi switches Wi-Fi
 * off at once or sets an alarm; the alarm's broadcast returns here and triggers the check that
 * finishes the close.
 */
package com.lorvono.optimize.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize.db.DBWifi;
import com.lorvono.optimize.set.SetHelper;
import com.lorvono.optimize.wifi.WifiConnectExe;

import java.util.List;

public class WifiMonitor extends Monitor
{
	//wifi自动管理
	private boolean mbWifiAuto;
	private List<String>mlistWifiEntry; //智能wifi名称列表
	/**
	 * Set only when the close alarm's broadcast arrives. While isWifiCloseDelay is true, this flag
	 * is what lets checkAutoWifi and the check thread proceed.
	 */
	private boolean isWifiDelayOnTime = false; //wifi关闭延迟的定时时间到点
	//关闭延迟
	private boolean isWifiCloseDelay = false; //wifi关闭是否在延迟中，如果在这个过程中其他条件变换，就把wifi关闭延迟取消
	private PendingIntent pendingWifiClose;
	/**
	 * Starts DISABLED and returns to it on each disabled broadcast, and a scan result sets it to
	 * ENABLED. An ENABLED state broadcast runs a check only when this is not DISABLED, so right
	 * after Wi-Fi is switched on the first check waits for a scan result.
	 */
	private int wifiOpenState = WifiManager.WIFI_STATE_DISABLED; //wifi程序打开的初始状态
	/**
	 * Non-null while a check is working. The check thread does nothing when it finds one, so each
	 * path that ends a check sets it back to null.
	 */
	private WifiConnectExe connectExe;
	
	public WifiMonitor(Context ctx)
	{
		super(ctx);
	}
	
	@Override
	void doInit()
	{
		 //获取管理与智能Wifi连接的状态以及名称列表
		mbWifiAuto = SetHelper.getSettingWifiAuto(mCtx);
		// Loads the list before broadcasts are handled, since the list branch and checkAutoWifi
		// use it without a null test.
		updateWifiListData();
	}

	@Override
	void handleOnReceive(Intent intent)
	{
		String action = intent.getAction();
		if(action.equals("oem9_broadcast_close_wifi"))
		{
			isWifiDelayOnTime = true; //wifi关闭延迟的定时时间到点
			// closeWifiDelay cleared mbWifiAuto when it set the alarm; without restoring it,
			// checkAutoWifi would only clear connectExe and Wi-Fi would stay on.
			mbWifiAuto = true; //超时时间到也要关闭wifi
			pendingWifiClose = null; //延迟Pending仅限于广播中使用,可确认pending此时已完成使命
			connectExe = null;
			checkAutoWifi("wifi延迟关闭  - 到点:");
		}
		else if(action.equals("oem9_broadcast_auto_wifi_changed"))//有影响wifi智能连接管理的改变
		{
			Bundle bundle = intent.getExtras();
			boolean bAdd = bundle.getBoolean("action_type");
			String wifiName = bundle.getString("wifi_name");
			if(bAdd == true)
				mlistWifiEntry.add( wifiName);
			else
				mlistWifiEntry.remove( wifiName);
			
			//列表已空且正在延迟关闭中，取消延迟
			if(mlistWifiEntry.size() < 1 && this.isWifiCloseDelay == true)
			{
				connectExe = null;
				mbWifiAuto = true;
				closeWifiCancel();
			}
			else
				checkAutoWifi("智能wifi列表改变:");
		}
		else if(action.equals("oem9_broadcast_auto_wifi_on"))//智能wifi勾选开启广播
		{
			mbWifiAuto = SetHelper.getSettingWifiAuto(mCtx);
			// Switching the feature off during a pending close cancels the alarm instead of
			// starting a check.
			if(this.mbWifiAuto == false && this.isWifiCloseDelay == true)
			{
				connectExe = null;
				this.closeWifiCancel();
			}
			else
				checkAutoWifi("智能wifi勾选:");
		}
		//wifi状态的广播变化
		else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
		{
		   // A missing extra reads as 0, the value of WIFI_STATE_DISABLING, which the switch
		   // ignores.
		   int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
		   switch(wifi_state)
		   {
		     case WifiManager.WIFI_STATE_DISABLED:
		    	 wifiOpenState = WifiManager.WIFI_STATE_DISABLED;
		    	 // Wi-Fi went off, whether through setWifiOff or otherwise, so any pending close
		    	 // is dropped and mbWifiAuto, which closeWifiDelay cleared, is restored.
		    	 if(isWifiCloseDelay)
		    		 this.mbWifiAuto = true; //对于自己关闭wifi的延迟广播，可以不再判断mbWifiAuto
		    	 this.closeWifiCancel();
		    	 connectExe = null;
			     break;
		     case WifiManager.WIFI_STATE_ENABLING:
			     break;
		     case WifiManager.WIFI_STATE_UNKNOWN:
		    	 checkAutoWifi("接收wifi改变广播-wifi未知:");
			     break;
		     case WifiManager.WIFI_STATE_ENABLED:
		    	 if( wifiOpenState != WifiManager.WIFI_STATE_DISABLED)
		    		 checkAutoWifi("接收wifi改变广播-wifi可用:");
			     break;
		     case WifiManager.WIFI_STATE_DISABLING:
		    	 break;
		   }
		 } 
		else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
		{
			checkAutoWifi("wifi扫描结束:");
			// Set after the check is started; from here on, ENABLED broadcasts also trigger
			// checks.
			wifiOpenState = WifiManager.WIFI_STATE_ENABLED;
		}
	}
	
	//从数据库中更新wifi列表数据
	private void updateWifiListData()
	{
		DBWifi db = new DBWifi(mCtx, false);
		mlistWifiEntry = db.getWifiNameList();
		db.close();
	}
	
	class CheckAutoWifiRun implements Runnable
	{
		private String state;
		
		public CheckAutoWifiRun(String actionName)
		{
			state = actionName;
		}
		
		@Override
		public void run()
		{
			// Locks the monitor, not this runnable: every check thread shares connectExe and the
			// list, so the checks run one at a time.
			synchronized (WifiMonitor.this) {
			try
			{
				if(connectExe == null)
				{
					// After a scan the thread waits 3 s before deciding; it holds the monitor lock
					// while sleeping, so other check threads queue behind it.
					if(state.equals("wifi扫描结束:")) //延迟的条件一：检查wifi扫描时
					{
						try
						{
							Thread.sleep(3000);
						}
						catch (InterruptedException e) 
						{  }
					}
					if(connectExe == null) //二次确认
					{
						// While a close is pending and the alarm has not fired, the check stops
						// here, leaving the alarm-driven check to finish the close.
						if(isWifiCloseDelay == true && isWifiDelayOnTime == false)
							return;
						
						connectExe = new WifiConnectExe(mCtx, mlistWifiEntry);
					}
					// checkState -999 or 0 cancels any pending close, 1, 2 or 3 leads to
					// closeWifi, and 4 attempts a connection; other values only clear connectExe.
					switch(connectExe.checkState)
					{
					case -999:
						closeWifiCancel();
						break;
					case 0:
						closeWifiCancel();
						break;
					default:
						break;
					}
					if(connectExe.checkState == 4)
					{
						int ret = 2;
						// A connectWifi result of 2 is retried every 3 s, -1 closes Wi-Fi and 0
						// cancels any pending close. Any other value ends the loop and returns
						// with connectExe still set, so later checks skip their work until a
						// broadcast path clears it.
						while(ret == 2)
						{
							ret = connectExe.connectWifi();
							if(ret == -1)
							{
								closeWifi();
								connectExe = null;
								return;
							}
							else if(ret == 0)
							{
								closeWifiCancel();
								connectExe = null;
								return;
							}
							else if(ret == 2)
							{
								try
								{
									Thread.sleep(3000);
								}
								catch (InterruptedException e) 
								{ }
							}
						}
						return;
					}
					else if(connectExe.checkState == 1
						||connectExe.checkState == 2
						||connectExe.checkState == 3  )
					{
							closeWifi();
					}
					connectExe = null;
				}
			}
		    catch(Exception e)
		    {
		    	// An exception ends the check and clears connectExe so the next event can start a
		    	// fresh one.
		    	connectExe = null;
		    }
			}
		}
	}
	
	private void checkAutoWifi(String actionName)
	{
		//注意"wifi关闭是否在延迟中true-那么只能允许是延迟到点的checkAutoWifi，其他的感兴趣的checkAutoWifi都直接返回
		if(isWifiCloseDelay == true)
		{
			if(isWifiDelayOnTime == false )
				return;
		}
		
		// Each qualifying call starts a new thread. With the feature off or the list empty,
		// connectExe is cleared and no check runs.
		if(mbWifiAuto == true && mlistWifiEntry.size() > 0) 
		{
			if(actionName.equals("wifi扫描结束:"))
				new Thread(new CheckAutoWifiRun(actionName)).start();
			else
				new Thread(new CheckAutoWifiRun(actionName)).start();
		}
		else
			connectExe = null;
	}
	
	//不执行wifi关闭
	private void closeWifiCancel()
	{
		// Clears both delay flags and drops the alarm. mbWifiAuto is left as it is, so callers
		// restore it where needed.
		isWifiCloseDelay = false; //延迟取消
		isWifiDelayOnTime = false;
		if(this.pendingWifiClose != null)
		{
			AlarmManager aWifiClose = (AlarmManager)mCtx.getSystemService(Context.ALARM_SERVICE);
			aWifiClose.cancel(pendingWifiClose);
			pendingWifiClose = null;
		}
	}
	
	/*当智能wifi壳子打开以及 - 智能wifi内容有用户选择 --这两者只要其一条件不满足
	 * 但是wifi又是从不可用到可用状态，所以只管关闭。如果有正常关闭条件，再打开
	 * 这里有一个管理延迟的设计，用户可以设置一个超时时间，在这个时间范围内wifi一直打开。一直到这个时间已过，就执行关闭wifi*/
	private void closeWifi()
	{
		connectExe = null;
		// The delay is in minutes and defaults to 5; a value of 0 turns Wi-Fi off immediately with
		// no alarm.
		long delay = Settings.getLong(mCtx, "bkgndclean.reg.wifi", 5L);
		if(delay == 0L)
			setWifiOff();
		else
		{
			// With no close pending, one is scheduled. With one already pending, the earlier gates
			// pass only after the alarm has fired, so Wi-Fi goes off now.
			if(this.isWifiCloseDelay == false)
				closeWifiDelay();
			else
			{
				//延迟已到点，直接关闭wifi
				isWifiCloseDelay = false;
				isWifiDelayOnTime = false;
				setWifiOff();
			}
		}
	}

	private void closeWifiDelay()
	{
		isWifiCloseDelay = true; //延迟开始
		mbWifiAuto = false; //壳子中 智能wifi开关判断完成
		AlarmManager aWifiClose = (AlarmManager)mCtx.getSystemService(Context.ALARM_SERVICE);
		// Drops any earlier alarm so only one close is scheduled at a time.
		if(pendingWifiClose != null)
		{
			aWifiClose.cancel(pendingWifiClose); 
			pendingWifiClose = null;
		}
		
		Intent closeWifi = new Intent("oem9_broadcast_close_wifi");
		pendingWifiClose = PendingIntent.getBroadcast(mCtx, 4, closeWifi, 4);
        long delay = Settings.getLong(mCtx, "bkgndclean.reg.wifi", 5L);
		// Fires delay minutes from now and wakes the device; the default of 5 gives 5*60*1000 =
		// 300000 ms.
		aWifiClose.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+60L*delay*1000L, pendingWifiClose);	
	}
	
	private void setWifiOff()
	{
		WifiManager wifiMgr = (WifiManager)mCtx.getSystemService(Context.WIFI_SERVICE);
		wifiMgr.setWifiEnabled(false);
		
		NotificationMrg.SendWifiNotification(mCtx);
	}

	@Override
	void addAction(IntentFilter filter)
	{
		// These are the actions that handleOnReceive branches on.
		filter.addAction("oem9_broadcast_close_wifi");
		filter.addAction("oem9_broadcast_auto_wifi_changed");
		filter.addAction("oem9_broadcast_auto_wifi_on");
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	}

}
