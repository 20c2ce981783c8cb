/*
 * Installs BugHandler as the process-wide uncaught exception handler at startup and keeps a
 * clean-run flag that starts false in each process.
 */
package com.lorvono.cmm;

import android.app.Application;

import com.lorvono.debug.BugHandler;

public class AppContext extends Application {
	
	private boolean mbCleanRunState = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mbCleanRunState = false;
		Thread.setDefaultUncaughtExceptionHandler(new BugHandler(this));
	}

	/**
	 * Get and set share this object's lock, so threads see each other's writes.
	 */
	public synchronized boolean getCleanRunState() {
		return mbCleanRunState;
	}

	public synchronized void setCleanRunState(boolean isCleanWorking) {
		mbCleanRunState = isCleanWorking;
	}
}
