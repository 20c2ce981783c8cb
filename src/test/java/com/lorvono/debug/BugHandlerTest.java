package com.lorvono.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.widget.TextView;

import com.lorvono.optimize.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BugHandlerTest.ShadowProcessEnd.class)
public class BugHandlerTest {
	/** As on a device, killing the own process ends it there: nothing after the call runs. */
	@Implements(Process.class)
	public static class ShadowProcessEnd extends ShadowProcess {
		@Implementation
		protected static void killProcess(int pid) {
			ShadowProcess.killProcess(pid);
			if (pid == Process.myPid()) {
				throw new ProcessEnded();
			}
		}
	}

	static class ProcessEnded extends Error {
	}

	Application app = RuntimeEnvironment.getApplication();

	/** A worker thread of the app dies of an exception nobody catches. */
	static void crashOnAThread() throws InterruptedException {
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom in worker");
		});
		t.start();
		t.join();
	}

	@Test
	public void debuggableBuildShowsTheTraceInBugActivityAndEndsTheProcess() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof BugHandler);
		crashOnAThread();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		Intent bug = shadowOf(app).getNextStartedActivity();
		assertEquals(BugActivity.class.getName(), bug.getComponent().getClassName());
		BugActivity act = Robolectric.buildActivity(BugActivity.class, bug).setup().get();
		TextView msg = act.findViewById(act.getResources().getIdentifier("debug_tv_message", "id", act.getPackageName()));
		assertTrue(msg.getText().toString().startsWith("java.lang.IllegalStateException: boom in worker"));
		assertTrue(msg.getText().toString().contains("at com.lorvono.debug.BugHandlerTest"));
	}

	@Test
	public void releaseBuildSchedulesTheRestartAndEndsTheProcess() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		long now = System.currentTimeMillis();
		crashOnAThread();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(shadowOf(app).getNextStartedActivity());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= now + 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
		assertTrue(shadowOf(alarm.operation).isActivityIntent());
		assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
