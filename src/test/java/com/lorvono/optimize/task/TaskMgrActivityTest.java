/*
 * Drives the running-apps cleaner screen under Robolectric with ShadowRunningApps, which gives
 * processes a PSS and takes killed background processes off the running list. device() installs
 * five labelled packages and sets both the running processes from phone() and 1 GiB of free
 * memory. trust() seeds the trust list in DBTasks before a screen opens. Each test opens
 * TaskMgrActivity and waits on the step stored in the main button's tag. It then acts through
 * rows, the select-all box, the long-press menu or the app-info round trip, and checks rows,
 * toasts, tips and which processes still run.
 */
package com.lorvono.optimize.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvono.Idle;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.NewTaskScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRunningApps.class)
public class TaskMgrActivityTest {
	static final String MAIL = "com.example.mail", GAME = "com.example.game";
	Context ctx = RuntimeEnvironment.getApplication();
	ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	TaskMgrActivity act;

	/** A phone running this app in front, Mail (cached), Game (a service), Play services (a service,
	 * on the process whitelist) and Music (a foreground service); Radio is installed. */
	@Before
	public void device() {
		// Radio is installed but left out of phone(), so it runs only where a test adds it.
		for (String[] app : new String[][] { { MAIL, "Mail" }, { GAME, "Game" },
				{ "com.google.android.gms", "Play services" }, { "com.example.music", "Music" }, { "com.example.radio", "Radio" } }) {
			install(ctx, app[0], app[1]);
		}
		shadowOf(am).setProcesses(phone());
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 1L << 30 is 1,073,741,824 bytes, which the screen shows as 1.07 GB, a decimal gigabyte.
		mi.availMem = 1L << 30;
		shadowOf(am).setMemoryInfo(mi);
	}

	/**
	 * Returns a fresh mutable list on each call, so tests can add or remove processes; process
	 * names equal package names, which running() relies on. With the own app and Music in the
	 * foreground and Play services on the whitelist, only Mail and Game can be killed by default.
	 */
	List<RunningAppProcessInfo> phone() {
		return new ArrayList<>(Arrays.asList(
				ShadowRunningApps.process("com.lorvono.optimize_oem9", 100, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 20000),
				ShadowRunningApps.process(MAIL, 101, RunningAppProcessInfo.IMPORTANCE_CACHED, 30000),
				ShadowRunningApps.process(GAME, 102, RunningAppProcessInfo.IMPORTANCE_SERVICE, 50000),
				ShadowRunningApps.process("com.google.android.gms", 103, RunningAppProcessInfo.IMPORTANCE_SERVICE, 60000),
				ShadowRunningApps.process("com.example.music", 104, RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE, 10000)));
	}

	/**
	 * Registers pkg with the shadow package manager, with label as the non-localized label the
	 * rows display.
	 */
	static void install(Context ctx, String pkg, String label) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf(ctx.getPackageManager()).installPackage(pi);
	}

	/** The trust list as an earlier use of it left it. */
	static void trust(Context ctx, String pkg) {
		NewTaskScanner.Entry e = new NewTaskScanner.Entry();
		e.id = pkg;
		// ignore = true marks the package as trusted; the row keyed by the package name is
		// inserted or updated.
		e.ignore = true;
		DBTasks db = new DBTasks(ctx, true);
		db.insertOrUpdate(e);
		db.close();
	}

	/** Waits for cond, lets the main looper run once more and checks that cond holds then. */
	static void idleUntil(BooleanSupplier cond) {
		Idle.poll(cond);
		ShadowLooper.idleMainLooper();
		assertTrue(cond.getAsBoolean());
	}

	/**
	 * Matches on process name, so it works only while each process is named after its package, as
	 * in phone().
	 */
	static boolean running(ActivityManager am, String pkg) {
		for (RunningAppProcessInfo p : am.getRunningAppProcesses()) {
			if (p.processName.equals(pkg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the controller so a test can pause, stop and restart the same activity.
	 */
	ActivityController<TaskMgrActivity> open() throws InterruptedException {
		ActivityController<TaskMgrActivity> ctl = Robolectric.buildActivity(TaskMgrActivity.class).setup();
		act = ctl.get();
		waitStep(TaskMgr.STEP_SCANED);
		return ctl;
	}

	/**
	 * The main button's tag holds the manager's step, and this waits until it equals step.
	 */
	void waitStep(int step) throws InterruptedException {
		View main = act.findViewById(R.id.taskmgr_btn_main);
		idleUntil(() -> Integer.valueOf(step).equals(main.getTag()));
	}

	void click(int id) throws InterruptedException {
		act.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	ListView list() {
		return act.findViewById(R.id.taskmgr_lv_result);
	}

	/** The rows as shown: label, then "+" for checked (to be killed) or "-". */
	List<String> rows() {
		ListView lv = list();
		List<String> rows = new ArrayList<>();
		// Reads only the laid-out children, which is enough for the few rows here.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			CheckBox check = row.findViewById(R.id.listitem_sub_check);
			rows.add(((TextView) row.findViewById(R.id.listitem_sub_name)).getText() + (check.isChecked() ? "+" : "-"));
		}
		return rows;
	}

	View row(String label) {
		ListView lv = list();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(R.id.listitem_sub_name)).getText().toString())) {
				return row;
			}
		}
		// A missing label fails the test here rather than returning null.
		throw new AssertionError(label + " not listed");
	}

	String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/**
	 * Trusted Game is listed but unchecked, and Radio, a perceptible process, is listed and
	 * checked. The own app, Play services and Music are left out.
	 */
	@Test
	public void scanListsBackgroundAppsOffTheWhitelistAndLeavesTrustedOnesUnchecked() throws Exception {
		trust(ctx, GAME);
		List<RunningAppProcessInfo> procs = phone();
		procs.add(ShadowRunningApps.process("com.example.radio", 105, RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26, 8000));
		shadowOf(am).setProcesses(procs);
		open();
		assertEquals(Arrays.asList("Mail+", "Game-", "Radio+"), rows());
		// PSS is in kB: 30000 × 1024 = 30,720,000 bytes, shown as 30.72 MB.
		assertEquals("メモリ：30.72 MB", ((TextView) row("Mail").findViewById(R.id.listitem_sub_des)).getText().toString());
		assertEquals("空き：1.07 GB", text(R.id.taskmgr_tv_mem_avail));
		assertEquals("クリーン", text(R.id.taskmgr_btn_main));
		assertEquals(View.VISIBLE, act.findViewById(R.id.taskmgr_cb_select_all).getVisibility());
	}

	/**
	 * Clean kills only checked rows, so trusted Game survives the first pass. ShadowRunningApps
	 * removes a package's processes at importance SERVICE or lower, which covers Mail (cached) and
	 * Game (service) alike.
	 */
	@Test
	public void cleanKillsCheckedAppsAndSelectAllTogglesEveryRow() throws Exception {
		trust(ctx, GAME);
		open();
		click(R.id.taskmgr_btn_main);
		waitStep(TaskMgr.STEP_CLEAED);
		assertTrue(!running(am, MAIL) && running(am, GAME));
		assertEquals(Arrays.asList("Game-"), rows());
		// One app killed, freeing Mail's 30.72 MB.
		assertEquals("1 個のアプリを終了し、30.72 MB を解放しました", ShadowToast.getTextOfLatestToast());

		click(R.id.taskmgr_btn_main);
		// With nothing checked, clean only asks for a selection.
		assertEquals("終了するアプリを選択してください", ShadowToast.getTextOfLatestToast());
		click(R.id.taskmgr_cb_select_all);
		assertEquals(Arrays.asList("Game+"), rows());
		click(R.id.taskmgr_cb_select_all);
		assertEquals(Arrays.asList("Game-"), rows());
		// The third toggle checks Game again, so the next clean kills it. With nothing left, the
		// screen ends at STEP_TIP.
		click(R.id.taskmgr_cb_select_all);
		click(R.id.taskmgr_btn_main);
		waitStep(TaskMgr.STEP_TIP);
		assertTrue(!running(am, GAME));
		assertEquals(View.VISIBLE, act.findViewById(R.id.taskmgr_tv_tip).getVisibility());
		assertEquals("すべてのアプリを終了しました", text(R.id.taskmgr_tv_tip));
	}

	/**
	 * Makes the round trip to the app's system info page twice. The first time Mail still runs on
	 * return and stays listed; the second time Mail's process is gone and the list drops it. Game
	 * is untrusted here, so it is checked.
	 */
	@Test
	public void rowOpensAppInfoAndOnReturnDropsTheAppOnlyIfItStopped() throws Exception {
		ActivityController<TaskMgrActivity> ctl = open();
		for (boolean stopped : new boolean[] { false, true }) {
			View mail = row("Mail");
			list().performItemClick(mail, list().getPositionForView(mail), 0);
			Intent info = shadowOf(act).getNextStartedActivity();
			assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
			assertEquals("package:" + MAIL, info.getDataString());
			// Stops the screen as leaving it for another activity would, so the return goes
			// through restart and resume.
			ctl.pause().stop();
			if (stopped) {
				// phone() rebuilds every process, so only Mail is missing after this.
				List<RunningAppProcessInfo> procs = phone();
				procs.removeIf(p -> p.processName.equals(MAIL));
				shadowOf(am).setProcesses(procs);
			}
			// The result arrives as RESULT_CANCELED with no data, before the activity restarts.
			shadowOf(act).receiveResult(info, android.app.Activity.RESULT_CANCELED, null);
			ctl.restart().resume();
			ShadowLooper.idleMainLooper();
			assertEquals(stopped ? Arrays.asList("Game+") : Arrays.asList("Mail+", "Game+"), rows());
		}
	}

	/**
	 * Menu item 1 trusts Mail, which stays listed but unchecked and is stored as ignored in
	 * DBTasks. Item 0 kills Game at once and leaves Mail running.
	 */
	@Test
	public void longPressMenuTrustsOneAppAndKillsAnother() throws Exception {
		open();
		longPress("Mail", 1);
		assertEquals(Arrays.asList("Mail-", "Game+"), rows());
		assertEquals("Mail を信頼リストに追加しました", ShadowToast.getTextOfLatestToast());
		DBTasks db = new DBTasks(ctx, false);
		assertTrue(db.isIgnore(MAIL, false));
		db.close();

		longPress("Game", 0);
		assertTrue(!running(am, GAME) && running(am, MAIL));
		assertEquals(Arrays.asList("Mail-"), rows());
		// Game's 50000 kB × 1024 = 51,200,000 bytes, shown as 51.20 MB.
		assertEquals("1 個のアプリを終了し、51.20 MB を解放しました", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Calls the long-click listener directly and takes the TaskItemMenu dialog it opened. It then
	 * clicks the option at position item, idling after each step so the dialog and the list
	 * update.
	 */
	void longPress(String label, int item) {
		View row = row(label);
		list().getOnItemLongClickListener().onItemLongClick(list(), row, list().getPositionForView(row), 0);
		ShadowLooper.idleMainLooper();
		TaskItemMenu menu = (TaskItemMenu) ShadowDialog.getLatestDialog();
		ListView options = menu.findViewById(R.id.lv_memtomax_main);
		options.performItemClick(options.getChildAt(item), item, item);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Only the own app and the whitelisted Play services run, so the scan ends at STEP_TIP with
	 * the list hidden. open() isn't used here because it waits for STEP_SCANED.
	 */
	@Test
	public void scanFindingNothingToKillShowsItsTip() throws Exception {
		shadowOf(am).setProcesses(Arrays.asList(
				ShadowRunningApps.process("com.lorvono.optimize_oem9", 100, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 20000),
				ShadowRunningApps.process("com.google.android.gms", 103, RunningAppProcessInfo.IMPORTANCE_SERVICE, 60000)));
		act = Robolectric.buildActivity(TaskMgrActivity.class).setup().get();
		waitStep(TaskMgr.STEP_TIP);
		assertEquals(View.GONE, list().getVisibility());
		assertEquals("終了できるアプリはありません", text(R.id.taskmgr_tv_tip));
	}
}
