/*
 * Robolectric tests of ApkMgrActivity, which scans external storage for APK files and lists them
 * in two groups, installed and not installed, under a pinned group header. The setup points
 * external storage at a temporary folder and creates five files. Three are visible archives: one
 * with no archive info, which shows as broken, one whose package is installed at an older version,
 * and one not installed. The other two are an archive in a hidden folder and a file merely named
 * "apk", and neither is expected in the list. Tests wait on the step stored in the main button's
 * tag, tap rows through flat positions computed from the adapter, and read the groups back as a
 * sorted map.
 */
package com.lorvono.optimize.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.lorvono.Idle;
import com.lorvono.optimize_oem9.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ApkMgrActivityTest {
	/**
	 * A fresh temporary folder serves as the SD root for each test and is removed afterwards.
	 */
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();
	ShadowPackageManager pm;
	/**
	 * Kept so tests can check whether deleting removed each file.
	 */
	File game, tool, broken;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(sd.getRoot().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		game = apk("Download/game.apk", "com.example.game", "ゲーム", 1);
		tool = apk("tool.apk", "com.example.tool", "ツール", 2);
		// No package info is registered for this file, so the screen is expected to show it by
		// file name as a broken file.
		broken = apk("broken.apk", null, null, 0);
		apk(".cache/hidden.apk", "com.example.hidden", "隠し", 1);
		apk("Download/apk", null, null, 0); // a name with no extension is no archive
		// Installed at version 1 while the archive holds version 2, which gives the "newer
		// version" mark on its row.
		pm.installPackage(info("com.example.tool", "ツール", 1));
	}

	@Test
	public void groupsApksByInstalledUnderAPinnedHeaderAndMovesOneAfterItsInstall() {
		ActivityController<ApkMgrActivity> controller = Robolectric.buildActivity(ApkMgrActivity.class).setup();
		ApkMgrActivity act = controller.get();
		waitFor(act, ApkMgr.STEP_SCANED);
		// Group names come in TreeMap order and each group's rows are sorted, so the string does
		// not depend on adapter order.
		assertEquals("{インストール済み=[ツール バージョン：2.0    （新しいバージョン）], "
				+ "未インストール=[broken.apk 破損したファイル, ゲーム バージョン：1.0]}", groups(act));

		act.iphoneTreeView.performItemClick(null, childFlatPosition(act, "ゲーム"), 0);
		// In the row dialog, the button with this id is the one expected to start the package
		// installer for the archive.
		ShadowDialog.getLatestDialog().findViewById(R.id.apk_dialog_btn_cancel).performClick();
		Intent install = shadowOf(act).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(game.getPath(), install.getData().getPath());
		pm.installPackage(info("com.example.game", "ゲーム", 1));
		// Pausing and resuming makes the screen regroup, moving the game into the installed group.
		controller.pause().resume();
		assertEquals("{インストール済み=[ゲーム バージョン：1.0, ツール バージョン：2.0    （新しいバージョン）], "
				+ "未インストール=[broken.apk 破損したファイル]}", groups(act));

		// The first group's rows scroll under its pinned header; a tap on the header folds the group.
		act.iphoneTreeView.setSelection(1);
		ShadowLooper.idleMainLooper();
		int[] at = new int[2];
		act.iphoneTreeView.getLocationInWindow(at);
		// A touch 10 px inside the list's top-left corner lands on the pinned header.
		act.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
		act.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
		// Only the first group folds; the second stays expanded.
		assertFalse(act.iphoneTreeView.isGroupExpanded(0));
		assertTrue(act.iphoneTreeView.isGroupExpanded(1));
	}

	@Test
	public void deletesFromTheDialogAndTheCheckedOnes() {
		ApkMgrActivity act = Robolectric.buildActivity(ApkMgrActivity.class).setup().get();
		waitFor(act, ApkMgr.STEP_SCANED);
		act.iphoneTreeView.performItemClick(null, childFlatPosition(act, "broken.apk"), 0);
		// The button with this id in the dialog deletes the file.
		ShadowDialog.getLatestDialog().findViewById(R.id.apk_dialog_btn_open).performClick();
		assertFalse(broken.exists());

		childRow(act, "ツール").findViewById(R.id.apk_check).performClick();
		act.findViewById(R.id.apk_btn_main).performClick();
		waitFor(act, ApkMgr.STEP_CLEANED);
		assertFalse(tool.exists());
		assertTrue(game.exists());
		// The installed group disappears once its only file is deleted, and the broken file was
		// already gone.
		assertEquals("{未インストール=[ゲーム バージョン：1.0]}", groups(act));
	}

	/**
	 * Creates an empty file at the given path under the root. Archive info is registered only when
	 * a package is given, so the package manager knows nothing about the other files.
	 */
	private File apk(String path, String pkg, String label, int versionCode) throws Exception {
		File f = new File(sd.getRoot(), path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		if (pkg != null) {
			pm.setPackageArchiveInfo(f.getPath(), info(pkg, label, versionCode));
		}
		return f;
	}

	private static PackageInfo info(String pkg, String label, int versionCode) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionCode = versionCode;
		// Version 2 becomes "2.0", the form shown on the rows.
		p.versionName = versionCode + ".0";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		return p;
	}

	/** Group name to "name version" of each child, as the rows show them. */
	private static String groups(ApkMgrActivity act) {
		ExpandableListAdapter a = act.iphoneTreeView.getExpandableListAdapter();
		Map<String, List<String>> out = new TreeMap<>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			List<String> children = new ArrayList<>();
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				// Null convert view and parent make the adapter build a fresh row every time.
				View row = a.getChildView(g, c, false, null, null);
				children.add(text(row, R.id.apk_name) + " " + text(row, R.id.apk_version));
			}
			children.sort(null);
			out.put(text(a.getGroupView(g, true, null, null), R.id.group_name), children);
		}
		return out.toString();
	}

	/**
	 * Counts positions as an expanded list lays them out: one for each group header, then one for
	 * each child. With two children in group 0, the first child is 1, the second is 2 and the next
	 * header is 3. All groups must be expanded for the count to hold.
	 */
	private static int childFlatPosition(ApkMgrActivity act, String name) {
		ExpandableListAdapter a = act.adapter;
		for (int g = 0, flat = 0; g < a.getGroupCount(); g++) {
			flat++;
			for (int c = 0; c < a.getChildrenCount(g); c++, flat++) {
				if (name.equals(((ApkEntry) a.getChild(g, c)).name)) {
					return flat;
				}
			}
		}
		// The row is missing from every group.
		throw new AssertionError(name);
	}

	private static View childRow(ApkMgrActivity act, String name) {
		int flat = childFlatPosition(act, name);
		// Turns the flat position into the packed group and child the adapter expects.
		long packed = act.iphoneTreeView.getExpandableListPosition(flat);
		return act.adapter.getChildView(IphoneTreeView.getPackedPositionGroup(packed),
				IphoneTreeView.getPackedPositionChild(packed), false, null, null);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void waitFor(ApkMgrActivity act, int step) {
		// Polls until the main button's tag equals the given ApkMgr step.
		Idle.untilTag(act.findViewById(R.id.apk_btn_main), step);
	}
}
