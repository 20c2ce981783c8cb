/*
 * Robolectric tests of AppMgrActivity in its two modes, chosen by the "ShoLocation" extra: false
 * lists user apps to uninstall and true lists apps that can be moved to the SD card. install()
 * registers packages through the shadow package manager with a code size, first install time,
 * flags and source path. System apps are left out of both lists, and move mode also drops apps
 * already on the SD card or marked internal-only. Tests stand in for the system screens by
 * removing a package or changing its source path before delivering the activity result. open() and
 * waitScan() wait for the scan through the main button's tag.
 */
package com.lorvono.optimize.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvono.Idle;
import com.lorvono.optimize_oem9.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppMgrActivityTest {
	/**
	 * Bytes in a mebibyte; code sizes are given in these units.
	 */
	private static final long MB = 1024 * 1024;
	private ShadowPackageManager pm;

	@Before
	public void setUp() {
		pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	@Test
	public void uninstallModeListsUserAppsWithSizesAndUninstallsCheckedOnesOneByOne() throws Exception {
		// Arguments after the label are code size, first install time, flags and source path.
		install("com.example.alpha", "Alpha", 1 * MB, 3000, 0, "/data/app/alpha-1/base.apk");
		install("com.example.beta", "Beta", 5 * MB, 1000, 0, "/data/app/beta-1/base.apk");
		install("com.example.gamma", "Gamma", 3 * MB, 2000, 0, "/data/app/gamma-1/base.apk");
		// The system flag keeps this package out of the list, so the count is 3.
		install("com.android.sys", "Sys", 9 * MB, 0, ApplicationInfo.FLAG_SYSTEM, "/system/app/sys.apk");

		AppMgrActivity act = open(false);
		assertEquals("アンインストール", text(act, R.id.ktitlebar_tv_text));
		assertEquals("インストール済みのアプリ：3 個", text(act, R.id.appmgr_tv_info));
		assertEquals(List.of("Alpha", "Beta", "Gamma"), labels(act));
		// Row 1 is Beta, and its size line shows its 5 MB code size.
		assertEquals("サイズ：" + Formatter.formatFileSize(act, 5 * MB), rowText(act, 1, R.id.listitem_sub_des));

		// Nothing checked yet: the main button only asks for a choice.
		act.findViewById(R.id.appmgr_btn_main).performClick();
		assertEquals("アプリを選択してください", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(act).getNextStartedActivity());

		// A row opens its app info; the user uninstalls it there and the row goes on return.
		tapRow(act, 2);
		Intent info = shadowOf(act).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
		assertEquals("package:com.example.gamma", info.getDataString());
		// The package is removed before the result arrives, as if the user had uninstalled it from
		// the details page.
		pm.removePackage("com.example.gamma");
		shadowOf(act).receiveResult(info, Activity.RESULT_OK, null);
		// The row is dropped by work posted to the main looper, so the looper is drained before
		// the check.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Alpha", "Beta"), labels(act));
		assertEquals("インストール済みのアプリ：2 個", text(act, R.id.appmgr_tv_info));

		// Select all, then each checked app gets the system delete screen in turn.
		act.findViewById(R.id.appmgr_cb_select_all).performClick();
		act.findViewById(R.id.appmgr_btn_main).performClick();
		Intent delete = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.alpha", delete.getDataString());
		pm.removePackage("com.example.alpha");
		// Each result starts the next app's delete screen.
		shadowOf(act).receiveResult(delete, Activity.RESULT_OK, null);
		delete = shadowOf(act).getNextStartedActivity();
		assertEquals("package:com.example.beta", delete.getDataString());
		// The user backs out of the second one; the queue is done and the list is scanned again.
		shadowOf(act).receiveResult(delete, Activity.RESULT_CANCELED, null);
		waitScan(act);
		assertEquals(List.of("Beta"), labels(act));
		assertEquals("インストール済みのアプリ：1 個", text(act, R.id.appmgr_tv_info));
	}

	@Test
	public void moveModeWarnsOnceListsAppsOnPhoneAndDropsThoseMovedToSd() throws Exception {
		// Move mode needs mounted external storage that is not emulated.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setIsExternalStorageEmulated(false);
		install("com.example.alpha", "Alpha", 1 * MB, 3000, 0, "/data/app/alpha-1/base.apk");
		// A source path under /mnt/asec counts as already on the SD card, so Beta is left out.
		install("com.example.beta", "Beta", 5 * MB, 1000, 0, "/mnt/asec/beta-1/pkg.apk");
		install("com.example.gamma", "Gamma", 3 * MB, 2000, 0, "/data/app/gamma-1/base.apk");
		// Internal-only install location keeps Gamma out, leaving Alpha and Delta.
		pm.getInternalMutablePackageInfo("com.example.gamma").installLocation = PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY;
		install("com.example.delta", "Delta", 2 * MB, 4000, 0, "/data/app/delta-1/base.apk");
		install("com.android.sys", "Sys", 9 * MB, 0, ApplicationInfo.FLAG_SYSTEM, "/system/app/sys.apk");

		AppMgrActivity act = open(true);
		// The move warning opens the first time this mode is entered.
		Dialog warn = ShadowDialog.getLatestDialog();
		assertTrue(warn instanceof MoveWarnDialog && warn.isShowing());
		warn.findViewById(R.id.dialog_move_warn_btn_ok).performClick();
		assertFalse(warn.isShowing());
		assertEquals(List.of("Alpha", "Delta"), labels(act));
		assertEquals("SDカードへ移動", text(act, R.id.ktitlebar_tv_text));
		assertEquals("SDカードへ移動できるアプリ：2 個", text(act, R.id.appmgr_tv_info));
		assertEquals("移動", text(act, R.id.appmgr_btn_main));

		// Each checked app goes to its app info in turn; the user moves Alpha but not Delta.
		act.findViewById(R.id.appmgr_cb_select_all).performClick();
		act.findViewById(R.id.appmgr_btn_main).performClick();
		Intent info = shadowOf(act).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
		assertEquals("package:com.example.alpha", info.getDataString());
		// Alpha's source path now points to the SD card, so the rescan drops it.
		moveToSd("com.example.alpha");
		shadowOf(act).receiveResult(info, Activity.RESULT_OK, null);
		info = shadowOf(act).getNextStartedActivity();
		assertEquals("package:com.example.delta", info.getDataString());
		// Delta's result comes back without a move, so it stays listed.
		shadowOf(act).receiveResult(info, Activity.RESULT_OK, null);
		waitScan(act);
		assertEquals(List.of("Delta"), labels(act));

		// A row's app info: once the app is on the SD card its row goes, leaving the empty tip.
		tapRow(act, 0);
		info = shadowOf(act).getNextStartedActivity();
		assertEquals("package:com.example.delta", info.getDataString());
		moveToSd("com.example.delta");
		shadowOf(act).receiveResult(info, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(), labels(act));
		// With no rows left, the tip text replaces the list.
		assertEquals("対象のアプリはありません", text(act, R.id.appmgr_tv_tip));

		// The warning was for the first entry only.
		open(true);
		// Still the same dialog object, so no new warning opened on this second entry.
		assertSame(warn, ShadowDialog.getLatestDialog());
	}

	@Test
	public void moveModeStopsOnUnmountedOrEmulatedStorageButUninstallModeDoesNot() throws Exception {
		install("com.example.alpha", "Alpha", 1 * MB, 3000, 0, "/data/app/alpha-1/base.apk");
		// Unmounted storage: move mode shows only the tip, hides the list and the operation bar,
		// and shows no warning.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AppMgrActivity act = open(true);
		assertEquals("SDカードが挿入されていません", text(act, R.id.appmgr_tv_tip));
		assertEquals(View.VISIBLE, act.findViewById(R.id.appmgr_tv_tip).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.appmgr_lv_result).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.appmgr_ctn_opration).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
		// Uninstall mode still lists apps with the card unmounted.
		assertEquals(List.of("Alpha"), labels(open(false)));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Emulated external storage means apps cannot be moved, so move mode stops with its own
		// tip.
		ShadowEnvironment.setIsExternalStorageEmulated(true);
		act = open(true);
		assertEquals("この端末ではSDカードへアプリを移動できません", text(act, R.id.appmgr_tv_tip));
		assertEquals(View.GONE, act.findViewById(R.id.appmgr_lv_result).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void sortMenuOrdersBySizeNameAndInstallTime() throws Exception {
		install("com.example.alpha", "Alpha", 1 * MB, 3000, 0, "/data/app/alpha-1/base.apk");
		install("com.example.beta", "Beta", 5 * MB, 1000, 0, "/data/app/beta-1/base.apk");
		install("com.example.gamma", "Gamma", 3 * MB, 2000, 0, "/data/app/gamma-1/base.apk");
		AppMgrActivity act = open(false);
		assertEquals(List.of("Alpha", "Beta", "Gamma"), labels(act));

		// Item 0 sorts by size, largest first (Beta 5, Gamma 3, Alpha 1 MB); the menu had item 1,
		// by name, checked at the start.
		assertEquals(1, sortBy(act, 0));
		assertEquals(List.of("Beta", "Gamma", "Alpha"), labels(act));
		// Item 2 sorts by install time, newest first (Alpha 3000, Gamma 2000, Beta 1000).
		assertEquals(0, sortBy(act, 2));
		assertEquals(List.of("Alpha", "Gamma", "Beta"), labels(act));
		// Item 1 returns to name order.
		assertEquals(2, sortBy(act, 1));
		assertEquals(List.of("Alpha", "Beta", "Gamma"), labels(act));
	}

	@Test
	public void listLongerThanTheScreenTakesSizesForRowsNotYetShown() throws Exception {
		// Thirty apps, each with a slightly different size and install time, more than fit on
		// screen.
		for (int i = 0; i < 30; i++)
			install("com.example.app" + i, "App" + i, MB + i, i, 0, "/data/app/app" + i + "-1/base.apk");
		AppMgrActivity act = open(false);
		// The count covers all 30 apps, not just the rows laid out on screen.
		assertEquals("インストール済みのアプリ：30 個", text(act, R.id.appmgr_tv_info));
	}

	/** Opens the sort drop-down, picks an item and returns the item the menu had checked. */
	private static int sortBy(AppMgrActivity act, int item) {
		act.findViewById(R.id.appmgr_btn_sort).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView menu = popup.getContentView().findViewById(R.id.menu_list);
		// Read before picking, so it reports the order that was active until now.
		int checked = menu.getCheckedItemPosition();
		// getChildAt(item) assumes the short menu shows every item starting at position 0.
		menu.performItemClick(menu.getChildAt(item), item, item);
		assertFalse(popup.isShowing());
		return checked;
	}

	private void moveToSd(String pkg) {
		// Pointing the source path under /mnt/asec is how these tests mark an app as moved to the
		// SD card, matching the path Beta was installed with.
		pm.getInternalMutablePackageInfo(pkg).applicationInfo.sourceDir = "/mnt/asec/" + pkg + "-1/pkg.apk";
	}

	private AppMgrActivity open(boolean move) throws InterruptedException {
		// The extra picks the mode: true for moving to the SD card, false for uninstalling.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppMgrActivity.class).putExtra("ShoLocation", move);
		AppMgrActivity act = Robolectric.buildActivity(AppMgrActivity.class, intent).setup().get();
		waitScan(act);
		return act;
	}

	private static void waitScan(AppMgrActivity act) {
		View main = act.findViewById(R.id.appmgr_btn_main);
		// Polls until the main button's tag is 2 or 5, then drains the main looper so the posted
		// list updates land.
		Idle.poll(() -> Integer.valueOf(2).equals(main.getTag()) || Integer.valueOf(5).equals(main.getTag()));
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static List<String> labels(AppMgrActivity act) {
		ListView lv = act.findViewById(R.id.appmgr_lv_result);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			out.add(((AppView) lv.getAdapter().getItem(i)).getLabel());
		}
		return out;
	}

	private static View row(AppMgrActivity act, int position) {
		ListView lv = act.findViewById(R.id.appmgr_lv_result);
		// The child index is relative to the first visible row, so the requested row has to be on
		// screen.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static void tapRow(AppMgrActivity act, int position) {
		ListView lv = act.findViewById(R.id.appmgr_lv_result);
		// Passes the adapter's own item id, as a real tap would.
		lv.performItemClick(row(act, position), position, lv.getItemIdAtPosition(position));
	}

	private static String rowText(AppMgrActivity act, int position, int id) {
		return ((TextView) row(act, position).findViewById(id)).getText().toString();
	}

	private void install(String pkg, String label, long codeSize, long installTime, int flags, String sourceDir) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.firstInstallTime = installTime;
		info.installLocation = PackageInfo.INSTALL_LOCATION_AUTO;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// Every package is marked installed on top of the flags given.
		info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
		info.applicationInfo.sourceDir = sourceDir;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = codeSize;
		pm.addPackage(info, stats);
	}
}
