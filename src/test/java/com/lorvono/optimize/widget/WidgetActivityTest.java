/*
 * Robolectric tests for the home-screen shortcut's clean, seen from the outside. setUp makes
 * WidgetActivity the top task, pauses frame callbacks and records every MediaPlayer created. Each
 * test builds the widget from the intent that ShortcutHelper puts in its install broadcast. The
 * first test, with no stored serial, expects the serial screen and no service start. The second
 * stores a serial and today's date, starts OptimizeService by hand from the intent the widget
 * sent, and raises the reported free memory once a background kill has happened. It then checks
 * the freed-memory toast, the sound, the stored clean time and the refusals of later taps.
 */
package com.lorvono.optimize.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.lorvono.optimize.auth.SnInputActivity;
import com.lorvono.optimize.service.OptimizeService;
import com.lorvono.optimize_oem9.R;
import com.lorvono.util.ShortcutHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WidgetActivityTest {
	/**
	 * Decimal megabytes, so the 300 MB and 420 MB readings differ by exactly 120 * MB, which the
	 * toast shows as "120 MB".
	 */
	private static final long MB = 1000 * 1000;
	private Application app;
	private ActivityManager am;
	/**
	 * Kept in a field so tearDown can destroy the service even when an assertion fails partway
	 * through the test.
	 */
	private ServiceController<OptimizeService> service;
	/**
	 * Filled by the create listener in setUp with every MediaPlayer made during the test, so the
	 * test can count the sounds and check that they play.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Reports WidgetActivity as the only running task, so a running-task lookup sees the
		// widget in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, WidgetActivity.class);
		shadowOf(am).setTasks(Collections.singletonList(task));
		// Frames follow the clock, so the shade's endless spin moves only as the test lets time pass.
		ShadowChoreographer.setPaused(true);
		// Every media source reports a 500 ms duration and no preparation delay, so a sound can be
		// prepared and started without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		// Null in tests that never start the service.
		if (service != null)
			service.destroy();
	}

	@Test
	public void shortcutWithoutActivationShowsSerialScreenAndStartsNoClean() {
		WidgetActivity widget = Robolectric.buildActivity(WidgetActivity.class, shortcut()).setup().get();
		assertEquals(SnInputActivity.class.getName(), shadowOf(widget).getNextStartedActivity().getComponent().getClassName());
		assertTrue(widget.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
		// The default 0 means the refused start stored no clean time.
		assertEquals(0, app.getSharedPreferences("cleaner.LocalSettings", 0).getLong("widget_last_clean_time", 0));
	}

	@Test
	public void shortcutRunsTheStagedCleanThroughTheServiceAndToastsWhatWasFreed() throws Exception {
		// A serial and today's date in the yyyy-MM-dd form are what this test needs for the
		// activation check to pass.
		app.getSharedPreferences("PreferencesFile", 0).edit().putString("auth_serial", "SN-1")
				.putString("today_is_ok", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();
		// One installed app runs as a service-level process, so there is exactly one candidate to
		// kill, with 300 MB free before the clean.
		runningApp("com.example.game");
		memory(300 * MB);

		ActivityController<WidgetActivity> widget = Robolectric.buildActivity(WidgetActivity.class, shortcut()).setup();
		// The widget only sends the start intent; the service runs here because the test builds it
		// from that intent.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("com.lorvono.optimize.service.OptimizeOem9Service", start.getAction());
		assertEquals(2, start.getIntExtra("type", 0));
		// Start flags 0 and start id 1.
		service = Robolectric.buildService(OptimizeService.class, start).create().startCommand(0, 1);
		// Lets the clean get under way before the second tap.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);

		// A second tap while the clean runs is turned away.
		ActivityController<WidgetActivity> again = Robolectric.buildActivity(WidgetActivity.class, shortcut()).setup();
		assertTrue(again.get().isFinishing());
		again.pause().stop().destroy();
		assertEquals(app.getString(R.string.widget_clean_running), lastToast());
		// The first start was already taken from the queue, so null means the refused tap started
		// no second service.
		assertNull(shadowOf(app).getNextStartedService());

		// At most 300 rounds, each waiting 10 ms of real time and then 100 ms of looper time; the
		// loop ends as soon as the widget finishes.
		for (int i = 0; i < 300 && !widget.get().isFinishing(); i++) {
			// A background package is recorded once killBackgroundProcesses has been called.
			if (shadowOf(am).getBackgroundPackage() != null)
				memory(420 * MB); // the killed app's memory is free again
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertTrue(widget.get().isFinishing());
		// The widget's layout is hidden by the time the activity finishes.
		assertEquals(View.GONE, widget.get().findViewById(R.id.widget_layout).getVisibility());
		assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
		// 420 MB − 300 MB = 120 MB freed, from one app.
		assertEquals("メモリ：120 MB を解放（1 個）", lastToast());
		assertEquals(1, players.size());
		assertTrue(shadowOf(players.get(0)).isReallyPlaying());
		long stored = app.getSharedPreferences("cleaner.LocalSettings", 0).getLong("widget_last_clean_time", 0);
		// The stored clean time must lie within the last 10 s.
		assertTrue(System.currentTimeMillis() - stored < 10000);
		widget.pause().stop().destroy();
		// Destroying the widget leaves the result toast in place.
		assertEquals("メモリ：120 MB を解放（1 個）", lastToast());

		// Within 10 s the shortcut only says there is nothing to do.
		ActivityController<WidgetActivity> soon = Robolectric.buildActivity(WidgetActivity.class, shortcut()).setup();
		assertTrue(soon.get().isFinishing());
		soon.pause().stop().destroy();
		assertEquals(app.getString(R.string.main_no_need_accelerate), lastToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The intent the launcher keeps for the home-screen shortcut. */
	private Intent shortcut() {
		// createShortcut sends an INSTALL_SHORTCUT broadcast; the first one recorded supplies the
		// launch intent, after its name is checked.
		ShortcutHelper.createShortcut(app);
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				assertEquals(app.getString(R.string.widget_title), i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
				return i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			}
		throw new AssertionError("no shortcut");
	}

	/**
	 * setProcesses replaces the whole list, so this app becomes the only running process (pid
	 * 1234).
	 */
	private void runningApp(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(pkg, 1234, new String[] { pkg });
		proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf(am).setProcesses(Collections.singletonList(proc));
	}

	/**
	 * Total memory stays at 2048 MB; only the available amount changes between readings.
	 */
	private void memory(long avail) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = avail;
		info.totalMem = 2048 * MB;
		shadowOf(am).setMemoryInfo(info);
	}

	/**
	 * Reads the text from the toast's custom view (R.id.toast_message), so it expects a toast
	 * built from that layout; the null check fails plainly when no toast was shown.
	 */
	private static String lastToast() {
		assertNotNull(ShadowToast.getLatestToast());
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
	}
}
