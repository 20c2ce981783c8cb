/*
 * On screen off, it broadcasts a request for a background clean when the screen-off clean setting
 * is on, which is off by default.
 */
package com.lorvono.optimize.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvono.cmm.Settings;

public class ScreenMonitor extends Monitor {
	public ScreenMonitor(Context ctx) {
		super(ctx);
	}
	@Override
	void doInit() {
	}

	@Override
	void handleOnReceive(Intent intent) {
		// The setting is read on each event, so a change applies at the next screen off.
		boolean mbScreenOffClean = Settings.getBoolean(mCtx, "bkgndclean.srnf.do", false);
		if(mbScreenOffClean) {
    		Intent i = new Intent("oem9_broadcast_clean");
    		i.putExtra("type", Command.CLEAN_TYPE_BACKGROUND);
    		mCtx.sendBroadcast(i);
		}
	}

	@Override
	void addAction(IntentFilter filter) {
		filter.addAction(Intent.ACTION_SCREEN_OFF);
	}
}
