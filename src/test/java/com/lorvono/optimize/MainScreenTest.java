/*
 * Robolectric tests of the main screen: the memory and storage status, the accelerate button that
 * runs a clean through OptimizeService, the clean steps chosen by settings, the change log and
 * rating guide dialogs, the tool buttons and the popup menu. Each test starts from the state the
 * setup writes: an activation record in preferences, a quarter of memory free, the app's own task
 * in front, and a media player that reports a half-second sound. start() builds the activity and
 * waits for its two service starts. It then hands the first start to the one service controller
 * kept in the service field, and accelerate() does the same for the clean start the button sends.
 * tearDown destroys that service so the next test begins without the float ball.
 */
package com.lorvono.optimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvono.Idle;
import com.lorvono.cmm.Settings;
import com.lorvono.optimize.service.OptimizeService;
import com.lorvono.optimize.app.AppMgrActivity;
import com.lorvono.optimize.cleanmgr.CleanMgrActivity;
import com.lorvono.optimize.menu.AboutDialog;
import com.lorvono.optimize.set.SetActivity;
import com.lorvono.optimize.task.TaskMgrActivity;
import com.lorvono.optimize.utils.UtilsActivity;
import com.lorvono.optimize.wifi.IntelligentWifiActivity;
import com.lorvono.optimize.tip.MarkGuideDialog;
import com.lorvono.optimize.tip.NewLogDialog;
import com.lorvono.optimize_oem9.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Bytes in a mebibyte, used to size memory, freed amounts and caches.
	 */
	static final long MB = 1024 * 1024;
	Application app = RuntimeEnvironment.getApplication();
	ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	/**
	 * The app's own total memory figure; setAvailMemory always reports it as totalMem, so every
	 * percentage on screen is derived from it.
	 */
	long total = MemoryHelper.getTotalMemory(app);
	/**
	 * One controller for the whole test, null until the first start; startService creates it once
	 * and reuses it after that, as the system keeps a single service instance.
	 */
	ServiceController<OptimizeService> service;
	/**
	 * Raised before each startCommand, so the deliveries get the ids 1, 2, 3 and so on.
	 */
	int startId;
	/**
	 * Every MediaPlayer the app creates, filled by the create listener set in the setup, so a test
	 * can check the sound's final state.
	 */
	List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void activatedDevice() {
		// the state a past activation left: a serial, checked today
		app.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE).edit()
				.putString("auth_serial", "ABCD-1234")
				.putString("today_is_ok", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();
		// A quarter free means three quarters used, which is where the "75%" the tests expect
		// comes from.
		setAvailMemory(total / 4);
		// the app's own task is in front, as a device reports it to the app
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf(am).setTasks(List.of(task));
		// the device plays the app's half-second sound
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		// The float ball lives in a static field; the service's end takes it down, as a new process
		// would. Called directly: the screen's spinner keeps the looper busy for good.
		if (service != null)
			service.get().onDestroy();
	}

	@Test
	public void statusShowsMemoryAndStorageHidesMissingSdOpensTaskManagerAndBackTwiceExits() throws Exception {
		// phone storage: 2,000,000 blocks of 4 KiB, a quarter free; the mounted external storage is
		// the emulated one on the same partition, so there is no SD card
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 500_000, 500_000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Identical numbers for the data directory and external storage are what the screen is
		// expected to read as "no separate SD card", so its row and bar are hidden.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 500_000, 500_000);
		MainActivity main = start();

		assertEquals("75%", text(main, R.id.main_tv_memory_rate));
		assertEquals("メモリ：" + size(total - total / 4) + " / " + size(total), text(main, R.id.main_tv_memory));
		// Used is (2,000,000 − 500,000) × 4096 bytes and total is 2,000,000 × 4096 bytes,
		// formatted the same way the app formats them.
		assertEquals("本体ストレージ：" + size(1_500_000 * 4096L) + " / " + size(2_000_000 * 4096L), text(main, R.id.main_tv_phone_storage));
		assertEquals(75, ((ProgressBar) main.findViewById(R.id.main_progress_phone_storage)).getProgress());
		assertEquals(View.GONE, main.findViewById(R.id.main_tv_sd_storage).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_progress_sd_storage).getVisibility());

		// The memory gauge opens the task manager; the phone storage line opens the system's
		// internal storage settings.
		main.findViewById(R.id.main_percentview_memory).performClick();
		assertEquals(TaskMgrActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.main_tv_phone_storage).performClick();
		assertEquals("android.settings.INTERNAL_STORAGE_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());

		// The first back press only shows the toast and the second finishes the screen; both
		// presses fall within the same instant of the paused clock.
		pressBack(main);
		assertEquals("もう一度押すと終了します", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		pressBack(main);
		assertTrue(main.isFinishing());

		// an SD card of 8,000,000 blocks, 6,000,000 free: the next start shows its row
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8_000_000, 6_000_000, 6_000_000);
		main = start();
		assertEquals("SDカード：" + size(2_000_000 * 4096L) + " / " + size(8_000_000 * 4096L), text(main, R.id.main_tv_sd_storage));
		assertEquals(25, ((ProgressBar) main.findViewById(R.id.main_progress_sd_storage)).getProgress());
	}

	@Test
	public void accelerateRunsTheServiceCleanThenPlaysSoundShowsWhatWasFreedAndCoolsDownTenSeconds() throws Exception {
		// Two processes below foreground importance, which the clean is expected to kill, and one
		// foreground process, which it must leave alone.
		runningApp("com.example.game", ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		runningApp("com.example.mail", ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
		runningApp("com.example.front", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		MainActivity main = start();

		// Free memory rises by 100 MB before the clean runs, and the result dialog is expected to
		// report that rise as the freed amount.
		setAvailMemory(total / 4 + 100 * MB);	// what the killed apps will give back
		accelerate(main, () -> ShadowDialog.getLatestDialog() instanceof CleanResultDialog);

		// "2 個" counts the background and service apps; the cache and history lines read as not
		// set because those clean items are off by default.
		assertEquals("メモリ：" + size(100 * MB) + " を解放（2 個）\nキャッシュ：設定されていません\n履歴：設定されていません",
				dialogText(R.id.dialog_clean_result_text));
		// the two background apps were killed, the foreground one was left
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
		// the sound was played to its end, then released
		assertEquals(1, players.size());
		// END is the state after release(), so the player was not leaked after the sound finished.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// again within 10 s: only the toast
		main.findViewById(R.id.main_btn_accelerate).performClick();
		assertEquals("すでに最適化されています。", ShadowToast.getTextOfLatestToast());
		// Within the cool-down the button starts no service at all.
		assertNull(shadowOf(app).getNextStartedService());
		// 10 s later (the app reads the wall clock): a new clean starts
		Settings.set(main, "last_clean_time", Settings.getLong(main, "last_clean_time", 0) - 10_000);
		main.findViewById(R.id.main_btn_accelerate).performClick();
		assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("type", 0));
	}

	@Test
	public void cleanStepsFollowTheItemSettings() throws Exception {
		// The task item is off and the cache and history items are on, so only the last two lines
		// of the result carry figures.
		Settings.set(app, "bkgndclean.item.task", false);
		Settings.set(app, "bkgndclean.item.cache", true);
		Settings.set(app, "bkgndclean.item.history", true);
		runningApp("com.example.game", ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		// Only the 5 MB cache counts: the mail app's 8 KiB is under the 12 KiB floor, and the
		// store app's cache is zero.
		cachedApp("com.example.game", 5 * MB);
		cachedApp("com.example.mail", 8 * 1024);	// 12 KiB or less is not counted
		cachedApp("com.android.vending", 0);	// Play Store: its searches are history
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds text, so the history step is expected to empty it.
		clip.setText("secret");
		MainActivity main = start();

		accelerate(main, () -> ShadowDialog.getLatestDialog() instanceof CleanResultDialog);

		// No package was killed because the task item is off.
		assertNull(shadowOf(am).getBackgroundPackage());
		assertEquals("メモリ：設定されていません\nキャッシュ：" + size(5 * MB) + " を解放（1 個）\n履歴：2 件を削除",
				dialogText(R.id.dialog_clean_result_text));
		// The clipboard is emptied off the main thread, so it is polled for rather than read once.
		Idle.until(() -> clip.getText().length() == 0);
	}

	@Test
	public void changeLogOncePerVersionAndRatingGuideAfterTenStartsWhenNothingWasFreed() throws Exception {
		// Nine earlier starts; init raises the count to 10 on its own thread, which is the point
		// where the rating guide may appear.
		Settings.set(app, MarkGuideDialog.KEY_APP_START_COUNT, 9);
		MainActivity main = start();
		// The change log shows on the first start of this version.
		assertTrue(ShadowDialog.getLatestDialog() instanceof NewLogDialog);
		Idle.until(() -> Settings.getInt(app, MarkGuideDialog.KEY_APP_START_COUNT, 0) == 10);

		// free memory went down during the clean: no result, the toast and the rating guide
		setAvailMemory(total / 5);
		accelerate(main, () -> ShadowDialog.getLatestDialog() instanceof MarkGuideDialog);
		assertEquals("すでに最適化されています。", ShadowToast.getTextOfLatestToast());
		// The rate shown keeps the value from the start; the lower free memory does not change it.
		assertEquals("75%", text(main, R.id.main_tv_memory_rate));
		ShadowDialog.getLatestDialog().findViewById(R.id.mark_guide_btn_ok).performClick();
		// The guide's OK button opens the store page for this package.
		assertEquals("market://details?id=com.lorvono.optimize_oem9", shadowOf(main).getNextStartedActivity().getDataString());

		// rated: later starts are not counted, and the change log is not shown again
		Dialog guide = ShadowDialog.getLatestDialog();
		start();
		Thread.sleep(500);	// init counts on its own thread
		// −1 marks the app as rated, and init no longer counts starts.
		assertEquals(-1, Settings.getInt(app, MarkGuideDialog.KEY_APP_START_COUNT, 0));
		// Still the same dialog: neither the change log nor the guide opened on this start.
		assertEquals(guide, ShadowDialog.getLatestDialog());
	}

	@Test
	public void toolButtonsOpenTheirScreens() throws Exception {
		MainActivity main = start();
		assertOpens(main, R.id.main_btn_tasks, TaskMgrActivity.class);
		assertOpens(main, R.id.main_btn_cache, CleanMgrActivity.class);
		// Each getBooleanExtra default is the opposite of the expected value, so a missing extra
		// fails the check.
		assertTrue(assertOpens(main, R.id.main_btn_move, AppMgrActivity.class).getBooleanExtra("ShoLocation", false));
		assertFalse(assertOpens(main, R.id.main_btn_uninstall, AppMgrActivity.class).getBooleanExtra("ShoLocation", true));
		assertOpens(main, R.id.main_btn_wifi, IntelligentWifiActivity.class);
		assertOpens(main, R.id.main_btn_signal, UtilsActivity.class);
	}

	/**
	 * Clicks the button and checks which screen the intent names. It then builds that screen from
	 * the same intent and checks it does not finish at once, and returns the intent for further
	 * checks on its extras.
	 */
	static Intent assertOpens(MainActivity main, int button, Class<? extends Activity> screen) {
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
		return intent;
	}

	@Test
	public void menuRowsOpenSettingsRateFeedbackShareRecommendAndAbout() throws Exception {
		MainActivity main = start();
		// Rows 0 to 5 are settings, rate, feedback, share, recommend and about.
		assertEquals(SetActivity.class.getName(), menuRow(main, R.id.main_layout_menu, 0).getComponent().getClassName());
		Intent rate = menuRow(main, R.id.main_layout_menu, 1);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.lorvono.optimize_oem9", rate.getDataString());
		// The feedback row starts a chooser, and the mail intent sits inside it as EXTRA_INTENT.
		Intent mail = menuRow(main, R.id.main_layout_menu, 2).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[スマホ最適化 1.0] ご意見・ご要望（" + Build.MODEL + " / Android " + Build.VERSION.RELEASE + "）",
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Intent share = menuRow(main, R.id.main_layout_menu, 3);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(main.getString(R.string.menu_share_text), share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("market://details?id=com.lorvono.optimize_oem9", menuRow(main, R.id.main_layout_menu, 4).getDataString());

		// the title-bar "more" of a tool screen opens the same menu
		UtilsActivity utils = Robolectric.buildActivity(UtilsActivity.class).setup().get();
		// The about row starts no activity, so null is returned and the about dialog opens
		// instead.
		assertNull(menuRow(utils, R.id.ktitlebar_btn_more, 5));
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
		assertTrue(dialogText(R.id.about_dialog_text).contains("バージョン：1.0"));
	}

	/** Opens the menu from its button, taps a row; returns what the row started. */
	Intent menuRow(Activity screen, int button, int row) {
		screen.findViewById(button).performClick();
		// The popup is looked up through the application shadow, which keeps the latest popup
		// shown.
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		ListView rows = menu.getContentView().findViewById(R.id.popup_menu_gridview);
		assertEquals(6, rows.getAdapter().getCount());
		// The row view is built from the adapter, so the click does not depend on the popup's rows
		// having been laid out.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		// Picking a row must dismiss the menu.
		assertFalse(menu.isShowing());
		return shadowOf(screen).getNextStartedActivity();
	}

	MainActivity start() throws Exception {
		// Cleared so only this activity's starts are counted.
		shadowOf(app).clearStartedServices();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// init starts the service, and so does the licence check once it has passed
		Idle.until(() -> shadowOf(app).getAllStartedServices().size() == 2);
		// The clock is advanced by 600 ms rather than idled to empty, because the screen's spinner
		// keeps posting work for good.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// Only the first start is delivered to the service; the clear then drops the second, so
		// later checks see only new starts.
		startService(shadowOf(app).getNextStartedService());
		shadowOf(app).clearStartedServices();
		return main;
	}

	/** What the system does with a start the app asked for: one service, created at the first start. */
	void startService(Intent intent) {
		// onCreate runs only on the first start; later starts only swap the intent, as a running
		// service receives them.
		service = service == null ? Robolectric.buildService(OptimizeService.class, intent).create()
				: service.withIntent(intent);
		service.startCommand(0, ++startId);
	}

	/** The button starts the service by its action; the started service runs the clean. */
	void accelerate(MainActivity main, BooleanSupplier done) throws Exception {
		main.findViewById(R.id.main_btn_accelerate).performClick();
		Intent clean = shadowOf(app).getNextStartedService();
		// The button addresses the service by action, not by class.
		assertEquals("com.lorvono.optimize.service.OptimizeOem9Service", clean.getAction());
		assertEquals(1, clean.getIntExtra("type", 0));
		startService(clean);
		// Polls until the given condition holds, since the clean finishes on other threads.
		Idle.until(done);
	}

	void setAvailMemory(long avail) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = avail;
		mi.totalMem = total;
		shadowOf(am).setMemoryInfo(mi);
	}

	void runningApp(String pkg, int importance) {
		cachedApp(pkg, 0);
		// Copies the current list and appends to it, so each call adds one process; the pid 1000 +
		// index keeps every pid distinct.
		List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>(am.getRunningAppProcesses());
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(pkg, 1000 + procs.size(), null);
		p.importance = importance;
		procs.add(p);
		shadowOf(am).setProcesses(procs);
	}

	void cachedApp(String pkg, long cacheSize) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// Marked installed so the package manager lists it among installed apps.
		pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(pkg);
		stats.cacheSize = cacheSize;
		shadowOf(app.getPackageManager()).addPackage(pi, stats);
	}

	/**
	 * Formats with the same Formatter and context the app uses, so expected texts match the
	 * locale's units.
	 */
	String size(long bytes) {
		return Formatter.formatFileSize(app, bytes);
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	static void pressBack(MainActivity main) {
		// A down and an up are sent, as a real key press delivers both.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
