/*
 * Test helpers for the service tests, as static methods. Some feed Robolectric's shadows the state
 * a device would report: the home launcher, the app in front, free memory and one running app.
 * Others read back what the code under test left in the host's queues, namely scheduled alarms and
 * sent broadcasts. The setters replace rather than add, so each call to inFront or runningApp
 * installs a one-element list. broadcast and fire idle the main looper afterwards so that
 * receivers have run before the caller asserts.
 */
package com.lorvono.optimize.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.lorvono.Idle;
import com.lorvono.cmm.AppContext;
import com.lorvono.optimize.task.ShadowRunningApps;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Host state for the service tests, set as a device reports it, and the host's queues read back. */
class Device {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowActivityManager activities() {
		// Goes through the application's ActivityManager, so the shadow returned is whatever
		// shadow class the running test configures for ActivityManager.
		return shadowOf((ActivityManager) app().getSystemService(Application.ACTIVITY_SERVICE));
	}

	/** The launcher is the home app and is in front. */
	static void onHomeScreen() {
		// The launcher is registered twice: as the answer to a MAIN/HOME intent query, and as the
		// top activity of the only running task. A home check can then match the front package
		// against the resolved home package.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.android.launcher3";
		home.activityInfo.name = "com.android.launcher3.Launcher";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		inFront("com.android.launcher3");
	}

	static void inFront(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		// setTasks replaces the whole task list, so the last package passed is the only one
		// reported in front.
		activities().setTasks(Arrays.asList(task));
	}

	static void freeMemory(long bytes) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = bytes;
		activities().setMemoryInfo(mi);
	}

	/** An installed app running in the background, its one process holding pssKb of memory. */
	static void runningApp(String pkg, int pssKb) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(info);
		// The process list is replaced by this one cached process with pid 4242. A second call
		// drops the first app's process, although both packages stay installed.
		activities().setProcesses(Arrays.asList(ShadowRunningApps.process(pkg, 4242, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED, pssKb)));
	}

	static void broadcast(String action) {
		app().sendBroadcast(new Intent(action));
		// Idling runs the receivers queued by sendBroadcast before the caller looks at their
		// effects.
		ShadowLooper.idleMainLooper();
	}

	static List<ScheduledAlarm> alarms(String action) {
		List<ScheduledAlarm> list = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) list.add(a);
		return list;
	}

	static void fire(ScheduledAlarm alarm) {
		shadowOf((AlarmManager) app().getSystemService(Application.ALARM_SERVICE)).fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
	}

	static int backgroundCleanRequests() {
		int n = 0;
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (Command.BROADCAST_CLEAN.equals(i.getAction()) && i.getIntExtra("type", 0) == Command.CLEAN_TYPE_BACKGROUND) n++;
		return n;
	}

	/** A clean scans the running apps on a worker and reports on the main thread. */
	static void waitForClean() {
		AppContext app = (AppContext) app();
		// The clean runs off the main thread, so the condition handed to Idle.until is the
		// application's clean-run flag turning false.
		Idle.until(() -> !app.getCleanRunState());
	}
}
