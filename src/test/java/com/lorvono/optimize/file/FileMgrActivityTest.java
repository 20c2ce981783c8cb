/*
 * Runs FileMgrActivity's large-file scan over a TemporaryFolder mounted as external storage, then
 * deletes checked files and opens a listed one through a dialog. Sizes are set with
 * RandomAccessFile.setLength, so no data is written. Each step is awaited through the main
 * button's tag, which holds the FileMgr step. Rows are read by building views from the adapter.
 * The second test pins which files the scan lists by size and folder, and that select-all then
 * delete removes only those.
 */
package com.lorvono.optimize.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvono.Idle;
import com.lorvono.optimize_oem9.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FileMgrActivityTest {
	/**
	 * One MiB in bytes. For example, 11 * MB = 11534336.
	 */
	static final long MB = 1024 * 1024;
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	@Before
	public void mountStorage() {
		// Points external storage at the temp folder and marks it mounted. Both must be set before
		// the activity starts, since it scans on setup.
		ShadowEnvironment.setExternalStorageDirectory(sd.getRoot().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void findsBigFilesDeletesTheCheckedOneAndOpensAnother() throws Exception {
		File movie = file("Movies/trip.mp4", 11 * MB), zip = file("Download/backup.zip", 20 * MB);
		// At 1 MB, note.mp4 is not over 10 MB, so only trip.mp4 and backup.zip are listed.
		file("note.mp4", MB);
		FileMgrActivity act = Robolectric.buildActivity(FileMgrActivity.class).setup().get();
		waitFor(act, FileMgr.STEP_SCANED);
		// The test does not rely on scan order, so the names are sorted before comparing.
		assertEquals(Arrays.asList("backup.zip", "trip.mp4"), sorted(names(act)));
		assertEquals("2", text(act, R.id.file_tv_conversation_count));

		ListView list = act.findViewById(R.id.file_lv_result);
		// The zip's row is looked up rather than assumed, for the same reason.
		int zipRow = names(act).indexOf("backup.zip");
		list.getAdapter().getView(zipRow, null, list).findViewById(R.id.big_file_check).performClick();
		// Checking one row of two sets the select-all box's tag to false.
		assertEquals(false, act.findViewById(R.id.file_cb_select_all).getTag());
		act.findViewById(R.id.file_btn_main).performClick();
		waitFor(act, FileMgr.STEP_CLEANED);
		assertFalse(zip.exists());
		assertTrue(movie.exists());
		assertEquals(Arrays.asList("trip.mp4"), names(act));
		assertEquals("1", text(act, R.id.file_tv_conversation_count));

		// With no viewer at all nothing opens; with none for video/mp4 any viewer is offered; with
		// one it names the type.
		shadowOf(act.getApplication()).checkActivities(true);
		// checkActivities(true) lets an activity start only if a registered one resolves the
		// intent. With none registered, tapping open in the dialog starts nothing.
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.file_dialog_btn_open).performClick();
		assertNull(shadowOf(act).getNextStartedActivity());
		viewer("gallery", "image/*");
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.file_dialog_btn_open).performClick();
		Intent any = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, any.getAction());
		assertEquals("*/*", any.getType());
		assertEquals(Uri.fromFile(movie), any.getData());
		viewer("player", "video/mp4");
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.file_dialog_btn_open).performClick();
		assertEquals("video/mp4", shadowOf(act).getNextStartedActivity().getType());
	}

	@Test
	public void scanListsOnlyFilesOverTenMegabytesOutsideHiddenAndSkippedFolders() throws Exception {
		// One byte over 10 MB is enough to be listed. The file of exactly 10 MB below is not, and
		// nested folders such as deep/er are walked.
		file("over.bin", 10 * MB + 1);
		file("deep/er/over.iso", 30 * MB);
		// Skipped cases: exactly at the limit, under a dot folder, under Android/data and under
		// LOST.DIR. Each must still exist after the delete.
		File skipped[] = { file("exactly.bin", 10 * MB), file(".hidden/over.bin", 30 * MB),
				file("Android/data/over.obb", 30 * MB), file("LOST.DIR/over.bin", 30 * MB) };
		FileMgrActivity act = Robolectric.buildActivity(FileMgrActivity.class).setup().get();
		waitFor(act, FileMgr.STEP_SCANED);
		assertEquals(Arrays.asList("over.bin", "over.iso"), sorted(names(act)));

		// Select all, then delete: what was listed goes, what was skipped stays.
		act.findViewById(R.id.file_cb_select_all).performClick();
		act.findViewById(R.id.file_btn_main).performClick();
		waitFor(act, FileMgr.STEP_CLEANED);
		assertEquals(0, names(act).size());
		// With no rows left, the operation bar is GONE.
		assertEquals(View.GONE, act.findViewById(R.id.file_ctn_opration).getVisibility());
		for (File f : skipped) {
			assertTrue(f.getPath(), f.exists());
		}
		// The listed file at the root was deleted.
		assertFalse(new File(sd.getRoot(), "over.bin").exists());
	}

	/**
	 * Registers an activity with an ACTION_VIEW filter for type. CATEGORY_DEFAULT is added because
	 * implicit intents only resolve to activities that declare it.
	 */
	private static void viewer(String name, String type) throws Exception {
		ComponentName app = new ComponentName("com.example." + name, "com.example." + name + ".View");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		pm.addIntentFilterForActivity(app, filter);
	}

	/**
	 * Creates parent folders first, then sets the file to size bytes without writing them.
	 */
	private File file(String path, long size) throws Exception {
		File f = new File(sd.getRoot(), path);
		f.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(size);
		}
		return f;
	}

	private static List<String> names(FileMgrActivity act) {
		ListView list = act.findViewById(R.id.file_lv_result);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.big_file_name)).getText()
					.toString());
		}
		return out;
	}

	private static List<String> sorted(List<String> names) {
		// Sorts in place by natural order and returns the same list.
		names.sort(null);
		return names;
	}

	private static String text(FileMgrActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static void waitFor(FileMgrActivity act, int step) {
		Idle.untilTag(act.findViewById(R.id.file_btn_main), step);
	}
}
