/*
 * Handles an uncaught exception by either showing its stack trace or scheduling a relaunch, then
 * killing the process. Debuggable builds start BugActivity with the trace as text; other builds,
 * including when the package lookup fails, set an alarm that opens MainActivity one second later.
 */
package com.lorvono.debug;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.lorvono.optimize.MainActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;

public class BugHandler implements UncaughtExceptionHandler
{
	protected boolean mbDebugMode;
	protected Context mCtx;
	
	public BugHandler(Context ctx)
	{
		mCtx = ctx;
	}
	
	public void uncaughtException(Thread t, Throwable e) {
		if (!handleException(e)) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, e);
		}
	}
	
	/**
	 * System.exit is a fallback in case killProcess returns.
	 */
	protected void exitProgram()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	private void restart() {
		Intent intent = new Intent(mCtx, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent restartIntent = PendingIntent.getActivity(mCtx, 0, intent, 0);
		AlarmManager mgr = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time, here now plus 1000 ms; the alarm is held by the system,
		// so it still fires after this process is killed.
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, restartIntent);
	}
	
	private boolean handleException(Throwable ex)
	{
		if(isDebugMode())
		{
			showBugMessage(ex);
		} else
		{
			restart();
		}

		exitProgram();
		return true;
	}
	
	protected void showBugMessage(Throwable ex) {
		// A null throwable launches nothing, but handleException still exits the process.
		if(ex != null) {
	        Writer writer = new StringWriter();
	        PrintWriter printWriter = new PrintWriter(writer);
	        ex.printStackTrace(printWriter);
	        System.err.println(writer);

			Intent intent = new Intent(mCtx, BugActivity.class);
			intent.putExtra(BugActivity.BUG_MESSAGE, writer.toString());
			// NEW_TASK is required to start an activity from a non-activity context such as the
			// Application.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_NEW_TASK);
			mCtx.startActivity(intent);
		}
	}

	protected boolean isDebugMode()
	{
		boolean bDebug = false;
		PackageManager pm = mCtx.getPackageManager();
		try {
			final ApplicationInfo info = pm.getApplicationInfo(mCtx.getPackageName(), 0);
		   if((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			   bDebug = true;
		   }
		} catch(NameNotFoundException e) {}
		
		return bDebug;
	}
}
