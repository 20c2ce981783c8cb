/*
 * Robolectric tests that drive OptimizeService through broadcasts and alarm firings, then check
 * the alarms it schedules, the clean requests it sends and the notifications it posts. Each test
 * writes Settings keys, starts the service (usually through startService with a null intent) and
 * sends the broadcast the service listens for. It then reads the scheduled alarms back through
 * Device and fires them. The KillFreesMemory shadow links killing a process to a rise in free
 * memory, so freed amounts in notification text come from the PSS given to Device.runningApp. The
 * @After destroy is needed because state outlives a test otherwise.
 */
package com.lorvono.optimize.service;

import static com.lorvono.optimize.service.Device.alarms;
import static com.lorvono.optimize.service.Device.broadcast;
import static com.lorvono.optimize.service.Device.fire;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize.MainActivity;
import com.lorvono.optimize.MemoryHelper;
import com.lorvono.optimize.task.ShadowRunningApps;
import com.lorvono.optimize_oem9.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

/**
 * The ActivityManager shadow for every test here is KillFreesMemory, so Device.activities() and
 * kills both go through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OptimizeServiceTest.KillFreesMemory.class)
public class OptimizeServiceTest {
	/**
	 * Times in milliseconds, matching the units the alarm intervals and trigger times are compared
	 * in.
	 */
	static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
	static final String WAKE_UP = Command.ACTION_EXECUTE_WAKE_UP, CLEAN = Command.BROADCAST_CLEAN;

	final Application app = Device.app();
	final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
	ServiceController<OptimizeService> service;

	/** As on a device, killing a background app gives back the memory (PSS) of the processes it ends. */
	@Implements(ActivityManager.class)
	public static class KillFreesMemory extends ShadowRunningApps {
		@Implementation
		@Override
		protected void killBackgroundProcesses(String packageName) {
			// PSS is sampled before and after the kill. The difference in KB times 1024 is added
			// to free memory in bytes. Example: one 250000 KB process killed raises free memory by
			// 256,000,000 bytes.
			long before = runningPssKb();
			super.killBackgroundProcesses(packageName);
			Device.freeMemory(MemoryHelper.getAvailMemory(Device.app()) + (before - runningPssKb()) * 1024);
		}

		private long runningPssKb() {
			List<RunningAppProcessInfo> running = getRunningAppProcesses();
			long kb = 0;
			// A null process list counts as zero PSS rather than failing.
			for (RunningAppProcessInfo p : running == null ? Collections.<RunningAppProcessInfo>emptyList() : running)
				kb += getProcessMemoryInfo(new int[] { p.pid })[0].getTotalPss();
			return kb;
		}
	}

	/** The float ball is on by default: the device shows its launcher. */
	@Before
	public void deviceOnHomeScreen() {
		Device.onHomeScreen();
		// 1,000,000,000 bytes free as a starting point; tests that depend on a usage ratio set
		// their own value.
		Device.freeMemory(1000000000L);
	}

	/** The ball lives in a static, as in the process, until the service ends. */
	@After
	public void stopService() {
		if (service != null) service.destroy();
	}

	@Test
	public void appStartRunsServiceWhoseCycleAlarmCleansAndNotifiesWhatWasFreed() throws Exception {
		// A 30-minute cycle in milliseconds turns on the periodic background clean. The tip flag
		// is set so the result notification is posted.
		Settings.set(app, "bkgndclean.reg.cycle", 30 * MIN);
		Settings.set(app, "bkgndclean.accelerate.tip", true);
		Device.runningApp("com.example.game", 250000);

		OptimizeService.startService(app);
		Intent start = shadowOf(app).getNextStartedService();
		// startService only queues the Intent; resolving it confirms it targets OptimizeService
		// before the test really starts the service with it.
		assertEquals(OptimizeService.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		startService(start);
		ScheduledAlarm cycle = alarms(CLEAN).get(0);
		assertEquals(30 * MIN, cycle.getIntervalMs());
		// The first trigger is one interval after start, within the 5-second tolerance of
		// assertNear.
		assertNear(System.currentTimeMillis() + 30 * MIN, cycle.getTriggerAtMs());

		fire(cycle);
		Device.waitForClean();
		assertEquals("com.example.game", Device.activities().getBackgroundPackage());
		// The 256 MB comes from the 250000 KB process killed above, through KillFreesMemory
		// (250000 × 1024 bytes shown in decimal MB). Cache and history are 0 because nothing else
		// was set up.
		assertEquals("メモリ 256 MB・キャッシュ 0 B を解放、履歴 0 件を削除", text(notifications.getNotification(3)));
	}

	@Test
	public void bootStartsServiceAndComeBackReminderKeepsItsThreeDayRhythm() {
		long now = System.currentTimeMillis();
		// The last reminder is stamped one day ago. With a three-day rhythm the next one is due at
		// (now − DAY) + 3·DAY = now + 2·DAY, which the alarm assert below checks.
		Settings.set(app, CustomWakeUpMonitor.KEY_WAKE_UP_CURRENT_TIME, now - DAY);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		// The boot receiver only queues the start; the service is created here with the Intent it
		// queued.
		startService(shadowOf(app).getNextStartedService());

		ScheduledAlarm wake = alarms(WAKE_UP).get(0);
		assertNear(now + 2 * DAY, wake.getTriggerAtMs());
		assertEquals(3 * DAY, wake.getIntervalMs());

		fire(wake);
		Notification n = notifications.getNotification(4);
		assertEquals("タップして端末を最適化しましょう", viewText(n, R.id.notification_title));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Firing the reminder restamps the last-reminder time to now, so the next rhythm counts
		// from this firing.
		assertNear(System.currentTimeMillis(), Settings.getLong(app, CustomWakeUpMonitor.KEY_WAKE_UP_CURRENT_TIME, 0));
	}

	@Test
	public void comeBackReminderIsArmedOnlyWhileNoAutomaticCleanIsSet() {
		// With no automatic clean set, the check arms the reminder three days out.
		startService(null);
		broadcast("oem9_broadcast_check_wake_up");
		assertNear(System.currentTimeMillis() + 3 * DAY, alarms(WAKE_UP).get(0).getTriggerAtMs());
		Runnable[] automaticCleans = {
				() -> Settings.set(app, "bkgndclean.srnf.do", true),
				() -> Settings.set(app, "bkgndclean.timer.clean", "1-08:00"),
				() -> Settings.set(app, "bkgndclean.reg.cycle", HOUR),
				() -> Settings.set(app, "bkgndclean.memtomax.clean", 8L) };
		// Each automatic-clean setting alone must disarm the reminder and zero its stamp. Clearing
		// the preferences and checking again must re-arm it, so every setting is tested from the
		// same clean state.
		for (Runnable setOne : automaticCleans) {
			setOne.run();
			broadcast("oem9_broadcast_check_wake_up");
			assertEquals(0, alarms(WAKE_UP).size());
			assertEquals(0, Settings.getLong(app, CustomWakeUpMonitor.KEY_WAKE_UP_CURRENT_TIME, -1));
			app.getSharedPreferences(Settings.NAME, 0).edit().clear().commit();
			broadcast("oem9_broadcast_check_wake_up");
			assertEquals(1, alarms(WAKE_UP).size());
		}
		broadcast("oem9_broadcast_cancel_wake_up");
		assertEquals(0, alarms(WAKE_UP).size());
	}

	@Test
	public void dailyTimerFlagHourMinuteSetsTheNextDailyClean() {
		startService(null);
		long now = System.currentTimeMillis();
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		// The "1-" flag turns the daily timer on. The time is one hour ahead, so the next clean is
		// due today.
		Settings.set(app, "bkgndclean.timer.clean", "1-" + hhmm.format(now + HOUR));
		broadcast("oem9_broadcast_day_time_clean");
		ScheduledAlarm daily = alarms(CLEAN).get(0);
		assertEquals(HOUR, daily.getTriggerAtMs() - now, MIN); // seconds are kept from the moment it is set
		assertEquals(DAY, daily.getIntervalMs());
		assertEquals(Command.CLEAN_TYPE_BACKGROUND, shadowOf(daily.operation).getSavedIntent().getIntExtra("type", 0));

		Settings.set(app, "bkgndclean.timer.clean", "1-" + hhmm.format(now - HOUR));
		// A time one hour past rolls to tomorrow, 23 hours ahead. The old alarm is replaced, not
		// kept alongside, hence size 1.
		broadcast("oem9_broadcast_day_time_clean");
		assertEquals(1, alarms(CLEAN).size());
		assertEquals(23 * HOUR, alarms(CLEAN).get(0).getTriggerAtMs() - now, MIN);

		// Flag "0-" turns the timer off and takes the alarm away whatever the time.
		Settings.set(app, "bkgndclean.timer.clean", "0-" + hhmm.format(now - HOUR));
		broadcast("oem9_broadcast_day_time_clean");
		assertEquals(0, alarms(CLEAN).size());
	}

	@Test
	public void memoryThresholdIsInTenthsOfUsedMemory() throws Exception {
		startService(null);
		// Free is a quarter of total, so 75% of memory is used.
		Device.freeMemory(MemoryHelper.getTotalMemory(app) / 4);
		// 7 means 70%: 75% used is over it, so the 30-second check sends one background clean
		// request.
		Settings.set(app, "bkgndclean.memtomax.clean", 7L);
		broadcast("oem9_broadcast_memory_limit_clean");
		ScheduledAlarm check = alarms("oem9_broadcast_check_memory").get(0);
		assertEquals(30000L, check.getIntervalMs());
		fire(check);
		assertEquals(1, Device.backgroundCleanRequests());
		Device.waitForClean();

		// At 8 (80%) the 75% usage is under the limit, so the running count of clean requests
		// stays at the 1 from before.
		Settings.set(app, "bkgndclean.memtomax.clean", 8L);
		broadcast("oem9_broadcast_memory_limit_clean");
		fire(alarms("oem9_broadcast_check_memory").get(0));
		assertEquals(1, Device.backgroundCleanRequests());

		// A negative threshold turns the memory check off and removes its alarm.
		Settings.set(app, "bkgndclean.memtomax.clean", -1L);
		broadcast("oem9_broadcast_memory_limit_clean");
		assertEquals(0, alarms("oem9_broadcast_check_memory").size());
	}

	@Test
	public void screenOffCleansOnlyWhenSet() throws Exception {
		startService(null);
		// With screen-off clean unset, the screen-off broadcast sends no clean request; once it is
		// set, one request follows.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(0, Device.backgroundCleanRequests());
		Settings.set(app, "bkgndclean.srnf.do", true);
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(1, Device.backgroundCleanRequests());
		Device.waitForClean();
	}

	@Test
	public void ongoingNotificationAsksToOptimizeAndOpensTheApp() {
		startService(null);
		Settings.set(app, "bkgndclean.notification", true);
		broadcast("oem9_broadcast_notification_show");
		Notification n = notifications.getNotification(1);
		// Masking with the flag checks the notification is ongoing while ignoring any other flags
		// set.
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals("タップしてメモリを最適化", viewText(n, R.id.notification_des));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private void startService(Intent intent) {
		// Creates the service and delivers one start command with start id 1. Idling lets
		// receivers and posts registered during create run before the test continues.
		service = Robolectric.buildService(OptimizeService.class, intent).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	private String viewText(Notification n, int id) {
		return ((TextView) n.contentView.apply(app, null).findViewById(id)).getText().toString();
	}

	static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	static void assertNear(long expected, long actual) {
		// 5000 ms of tolerance absorbs the time passing between the code under test reading the
		// clock and the test reading it.
		assertEquals(expected, actual, 5000);
	}
}
