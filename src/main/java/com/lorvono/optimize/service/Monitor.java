/*
 * Base class for the service's components, each of which owns one broadcast receiver that forwards
 * every intent to handleOnReceive. start registers it for the actions that addAction supplies, and
 * stop unregisters it.
 */
package com.lorvono.optimize.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class Monitor {
	

	BroadcastReceiver mReceiver;
	Context mCtx; 
	public Monitor(Context ctx) {
		mCtx = ctx;
		mReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				handleOnReceive(intent);
			}
		};
		// doInit runs inside this constructor, before subclass field initializers and constructor
		// bodies, so subclasses must set what they need in doInit itself.
		doInit();
	}
	
	
	public void start() {
		IntentFilter mFilter = new IntentFilter();
		addAction(mFilter);
		mCtx.registerReceiver(mReceiver, mFilter);
	}
	
	public void stop() {
		// Call this only after start; Android throws IllegalArgumentException for a receiver that
		// is not registered.
		mCtx.unregisterReceiver(mReceiver);
	}
	
	abstract void doInit();
	abstract void handleOnReceive(Intent intent);
	abstract void addAction(IntentFilter filter);
}
