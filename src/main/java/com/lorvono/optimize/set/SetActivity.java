/*
 * Settings screen that shows a brief for each detail row, built from stored values, and lets the
 * user change them. On create it loads parallel name and value arrays, then fills every brief.
 * Tapping a row opens a choice dialog seeded from the stored value. On exit the chosen value is
 * stored under the row's key, a broadcast is sent for the cleaning settings, and the brief is
 * refreshed. Clean-item toggles are checked so that at least one item stays selected.
 */
package com.lorvono.optimize.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.cmm.GA;
import com.lorvono.cmm.Settings;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.SettingCheckView;
import com.lorvono.view.SettingDetailView;

public class SetActivity extends BaseActivity
{
	/**
	 * Each view's getKey supplies the Settings key that its handler and brief method read and
	 * write.
	 */
	private SettingDetailView misCycleofClean, mTimerClean, mMemtoMax,mWifiCloseDaley;
	 /**
	  * Parallel to the name arrays: names[i] labels values[i], and dialog positions index both.
	  */
	 private int[] mWifiCloseDelayValues, mRegularValues, mMemRateValues;
	private String[] mWifiCloseDelayNames, mRegularNames, mMemRateNames;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_settings);
		
		misCycleofClean = (SettingDetailView) findViewById(R.id.set_tasks_reg_cycle);
		mTimerClean = (SettingDetailView) findViewById(R.id.set_timer_clean);
		mMemtoMax = (SettingDetailView) findViewById(R.id.set_memtomax_clean);
        mWifiCloseDaley = (SettingDetailView)findViewById(R.id.set_wifi_close_delay);
		
        mWifiCloseDelayNames = getResources().getStringArray(R.array.set_wifi_close_delay_name);
        mWifiCloseDelayValues = getResources().getIntArray(R.array.set_wifi_close_delay_value);
		mRegularValues = getResources().getIntArray(R.array.regular_clean_cycle_value);
		mRegularNames = getResources().getStringArray(R.array.regular_clean_cycle_name);
		
		mMemRateNames = getResources().getStringArray(R.array.set_memtomax_clean_name);
		mMemRateValues = getResources().getIntArray(R.array.set_memtomax_clean_value);
		
		// Must run after the arrays are loaded, since each brief looks up names by value.
		updateSettings();
	}
	
	/**
	 * Reads the three clean-item flags, which default to task on and cache and history off. If all
	 * are off, it shows a notice and re-checks the view just toggled, which must be a
	 * SettingCheckView.
	 */
	void checkCleanItemNoSelect(View v)
	{
		final boolean isCleanTask = Settings.getBoolean(this, "bkgndclean.item.task", true);
    	final boolean isCleanCache = Settings.getBoolean(this, "bkgndclean.item.cache", false);
    	final boolean isCleanHistory = Settings.getBoolean(this, "bkgndclean.item.history", false);
    	
    	if(isCleanTask == false && isCleanCache == false && isCleanHistory == false)
    	{
    		NoItemSelectDialog dialog = new NoItemSelectDialog(SetActivity.this);
    		dialog.show();
    		
    		((SettingCheckView)v).setCheck(true);	
    	}
	}

    public void onCheckChanged(View v)
    {
    	int id = v.getId();
    	
    	// The task, cache and history toggles share one check; the notification and float toggles
    	// only send their broadcasts.
    	if(id == R.id.set_clean_item_task)
    	{
    		checkCleanItemNoSelect(v);  		
    	}
    	
    	if(id == R.id.set_clean_item_cache)
    	{
    		checkCleanItemNoSelect(v);
    	}
    	
    	if(id == R.id.set_clean_item_hitstory)
    	{
    		checkCleanItemNoSelect(v);
    	}
    	
    	if(id == R.id.set_notification)
    	{
    		this.sendBroadcast(new Intent("oem9_broadcast_notification_show"));
    	}
    	
    	if(id == R.id.set_process_float)
    	{
    		this.sendBroadcast(new Intent("oem9_broadcast_process_float"));
    	}
    }
	
	public void onClickEvent(View v)
	{
		switch (v.getId())
		{
			case R.id.main_settings_btn_back:
				finish();
				break;
				
			case R.id.set_tasks_reg_cycle:
				GA.getInstance(this).sendEvent("ui_action", "button_press", "set_task_cycle", null);
				final SettingDetailView is = (SettingDetailView)v;
				final RegularQDialog dlg = new RegularQDialog(this);

				// The cycle is stored in milliseconds, and -60000 marks it as off. getRegularIndex
				// falls back to position 0 when no value matches.
				long time = Settings.getLong(this, is.getKey(), -60000L);
				dlg.setCurrent( getRegularIndex( time));
				dlg.setEventHandler(new RegularQDialog.EventHandler()
				{
					public void onExit(int ret)
					{
						// Converts minutes to milliseconds; for example, a value of 30 is stored
						// as 1800000.
						long t = (mRegularValues[dlg.getCurrent()])*60000L;
						Settings.set(SetActivity.this, is.getKey(), t);
						SetActivity.this.sendBroadcast(new Intent("oem9_broadcast_time_clean"));
						updateCycleOffCleanState();
					}
				});
				dlg.show();
				break;
				
			case R.id.set_timer_clean:
				GA.getInstance(this).sendEvent("ui_action", "button_press", "set_time_clean", null);
				final SettingDetailView isv = (SettingDetailView)v;
				final TimerDialog dlgT = new TimerDialog(this);
				// Stored as a flag, a dash and a time, as in the default 0-00:00;
				// updateTimeCleanState treats flag 0 as off and shows the part after the dash.
				String value = Settings.getString(this, isv.getKey(), "0-00:00");
				dlgT.setData(value);
				dlgT.setEventHandler(new TimerDialog.EventHandler()
				{
					
					public void onExit(int ret)
					{
						String val = dlgT.getData();
						Settings.set(SetActivity.this, isv.getKey(), val);
						SetActivity.this.sendBroadcast(new Intent("oem9_broadcast_day_time_clean"));
						updateTimeCleanState();
					}
				});
				
				dlgT.show();
				break;
				
				
			case R.id.set_memtomax_clean:
				GA.getInstance(this).sendEvent("ui_action", "button_press", "set_memory_clean", null);
				final SettingDetailView mv = (SettingDetailView)v;
				final Mem2MaxDialog dlgMem2Max = new Mem2MaxDialog(this);
				// The rate is stored as the raw array value; -1 marks it unset, and
				// updateMemCleanState shows the default brief for it.
				long rate = Settings.getLong(this, mv.getKey(), -1L);
				dlgMem2Max.setCurrent( getRateIndex(rate));
				dlgMem2Max.setEventHandler(new Mem2MaxDialog.EventHandler()
				{	
					@Override
					public void onExit(int ret)
					{
						int index = dlgMem2Max.getCurrent();
						long t = mMemRateValues[index];
						Settings.set(SetActivity.this, mv.getKey(), t);
						//在设置中更改内存紧张的设置，立即会广播到内存监听器中，重新设置
						SetActivity.this.sendBroadcast(new Intent("oem9_broadcast_memory_limit_clean"));
						updateMemCleanState();
					}
				});
				dlgMem2Max.show();
				break;
				

            case R.id.set_wifi_close_delay:
                GA.getInstance(this).sendEvent("ui_action", "button_press", "set_wifi_delay", null);
                final SettingDetailView wv = (SettingDetailView)v;
                final WifiCloseDelayDialog dlgWifiC = new WifiCloseDelayDialog(this);
                // The delay is stored as the raw array value, default 5; unlike the cleaning rows,
                // no broadcast is sent when it changes.
                long delay = Settings.getLong(this, wv.getKey(), 5L);
                dlgWifiC.setCurrent( getDelayIndex(delay));
                dlgWifiC.setEventHandler(new WifiCloseDelayDialog.EventHandler() 
                {
                    @Override
                    public void onExit(int ret)
                    {
                        int index = dlgWifiC.getCurrent();
                        long t = mWifiCloseDelayValues[index];
                        Settings.set(SetActivity.this, wv.getKey(), t);
                        updateWifiState();
                    }
                });
                dlgWifiC.show();
                break;
		}
	}
	
	/**
	 * Linear search comparing each minute value times 60000 with the stored time; with no match,
	 * including the -60000 off value, it returns 0.
	 */
	private int getRegularIndex(long time)
	{
		int index = 0;
		for(int i=0; i<mRegularValues.length; i++)
		{
			if(time == mRegularValues[i]*60000L)
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Returns the first position whose value equals rate, or 0 when none does.
	 */
	private int getRateIndex(long rate)
	{
		int index = 0;
		for(int i=0; i<mMemRateValues.length; i++)
		{
			if(rate == mMemRateValues[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Same search as getRateIndex over the Wi-Fi delay values, falling back to position 0.
	 */
	private int getDelayIndex(long delay)
	{
		int index = 0;
		for(int i=0; i<this.mWifiCloseDelayValues.length; i++)
		{
			if(delay == mWifiCloseDelayValues[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	private void updateCycleOffCleanState()
	{
		final String KEY = misCycleofClean.getKey();
		long time = Settings.getLong(this, KEY, -60000L);
		String brief;
		// Off shows the plain brief; otherwise the matching cycle name is shown, or the first name
		// if the stored time matches none.
		if(time == -60000L)
			brief = this.getString(R.string.set_tasks_reg_cycle_brief);
		else//注意此处索引
		{
		    int i = this.getRegularIndex(time);
		    brief = this.getString(R.string.set_tasks_reg_cycle_brief_1, mRegularNames[i]);
		}
		misCycleofClean.setBrief(brief);
	}
	
	private void updateMemCleanState()
	{
		long rate = Settings.getLong(this, mMemtoMax.getKey(), -1L);
		String brief;
		if(rate == -1L)
			brief = this.getString(R.string.set_memtomax_clean_brief);
		else
		{
			int index = getRateIndex(rate);
			brief = this.getString(R.string.set_memtomax_clean_brief_1, mMemRateNames[index]);
		}
		mMemtoMax.setBrief(brief);
	}
	
	private void updateTimeCleanState()
	{
		String value = Settings.getString(this, mTimerClean.getKey(), "0-00:00");
		// For 1-08:30, arr[0] is 1 and arr[1] is 08:30. Any value whose flag is not 0 must contain
		// a dash, or arr[1] fails.
		String[] arr = value.split("-");
		String brief = "";
		if(arr[0].equalsIgnoreCase("0"))
		{
			brief = this.getString(R.string.set_timer_clean_close);
		}
		else
		{
			brief = this.getString(R.string.set_timer_clean_point, arr[1]);
		}
		mTimerClean.setBrief(brief);
	}
	
	private void updateWifiState()
	{
		long delay = Settings.getLong(this, mWifiCloseDaley.getKey(), 5L);
		// The brief is just the option name, with no separate off text; an unmatched delay shows
		// the first name.
		String brief = mWifiCloseDelayNames[getDelayIndex(delay)];
		mWifiCloseDaley.setBrief(brief);
	}
	
	/**
	 * Refreshes all four briefs from the stored settings.
	 */
	private void updateSettings()
	{
		updateCycleOffCleanState();
		updateMemCleanState();
		updateTimeCleanState();
		updateWifiState();
	}
}
