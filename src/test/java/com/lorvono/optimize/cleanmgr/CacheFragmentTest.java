/*
 * Tests the cache page of CleanMgrActivity with the package manager shadowed by
 * SystemCachePackageManager. cache installs packages whose data directory holds a cache file of a
 * given size. The page lists them, measures again on return from app info, and its main button
 * cleans them all. The second test swaps in SilentSystem, whose freeStorageAndNotify never calls
 * its observer, and checks the page right after the click.
 */
package com.lorvono.optimize.cleanmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvono.Idle;
import com.lorvono.optimize_oem9.R;
import com.lorvono.stubs.pm.SystemCachePackageManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemCachePackageManager.class)
public class CacheFragmentTest {

	@Test
	public void cachePageListsCachesRemeasuresOnReturnAndCleansAll() throws Exception {
		File maps = cache("com.example.maps", 40000);
		File news = cache("com.example.news", 100000);
		// calc's 4000 bytes are not listed. Only maps and news appear, and the total is 40000 +
		// 100000 = 140000 bytes, shown as 140 kB.
		cache("com.example.calc", 4000);
		CleanMgrActivity act = Robolectric.buildActivity(CleanMgrActivity.class).setup().get();
		TextView main = act.findViewById(R.id.frag_cache_btn_main);
		TextView info = act.findViewById(R.id.frag_cache_tv_info);
		ListView list = act.findViewById(R.id.frag_cache_lv_result);
		// The main button shows the delete-all label once measuring is over, so the poll marks the
		// end of the scan.
		Idle.poll(() -> main.getText().toString().equals("すべて削除"));
		assertEquals("2 個のアプリ、キャッシュ合計 140 kB", info.getText().toString());
		assertEquals("com.example.maps キャッシュ：40.00 kB", row(list, 0));
		assertEquals("com.example.news キャッシュ：100 kB", row(list, 1));

		// App info: the user clears the maps cache there and comes back.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		// The item click opens app details for a result, with the package carried in a package:
		// URI.
		Intent detail = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals("package:com.example.maps", detail.getDataString());
		// Deleting the file acts as the user clearing maps in app info. receiveResult then makes
		// the page measure again and drop the maps row.
		maps.delete();
		shadowOf(act).receiveResult(detail, Activity.RESULT_OK, null);
		Idle.poll(() -> list.getCount() == 1);
		assertEquals("1 個のアプリ、キャッシュ合計 100 kB", info.getText().toString());

		main.performClick();
		// Cleaning all empties the list and removes the news cache file from disk.
		Idle.poll(() -> list.getCount() == 0);
		assertFalse(news.exists());
		TextView tip = act.findViewById(R.id.frag_cache_tv_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals("キャッシュを削除しました", tip.getText().toString());
	}

	@Test
	@Config(shadows = SilentSystem.class)
	public void cleanWithNoReplyFromTheSystemGivesUpAndKeepsTheList() throws Exception {
		cache("com.example.news", 100000);
		CleanMgrActivity act = Robolectric.buildActivity(CleanMgrActivity.class).setup().get();
		TextView main = act.findViewById(R.id.frag_cache_btn_main);
		Idle.poll(() -> main.getText().toString().equals("すべて削除"));
		main.performClick();
		// Checked at once after the click with no wait. The row, the button label and the hidden
		// tip are all as before the clean.
		assertEquals(1, ((ListView) act.findViewById(R.id.frag_cache_lv_result)).getCount());
		assertEquals("すべて削除", main.getText().toString());
		assertEquals(View.GONE, act.findViewById(R.id.frag_cache_tv_tip).getVisibility());
	}

	/** A system that takes the request and never reports back. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class SilentSystem extends SystemCachePackageManager {
		/**
		 * Takes the request and returns without calling observer, so no completion reaches the
		 * page.
		 */
		@Implementation
		@Override
		protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
		}
	}

	/**
	 * Reads a laid-out child, so it works only for rows the ListView has drawn. Name and
	 * description are joined by one space.
	 */
	static String row(ListView list, int i) {
		View v = list.getChildAt(i);
		return ((TextView) v.findViewById(R.id.listitem_sub_name)).getText() + " "
				+ ((TextView) v.findViewById(R.id.listitem_sub_des)).getText();
	}

	/** Installs pkg with a data directory holding cacheBytes in its cache folder, as a device would report it. */
	static File cache(String pkg, int cacheBytes) throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// The data directory sits beside the app's own, named after the package, so the cache file
		// lands in dataDir/cache.
		pi.applicationInfo.dataDir = new File(RuntimeEnvironment.getApplication().getDataDir().getParent(), pkg).getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		File f = new File(pi.applicationInfo.dataDir, "cache/c.bin");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A zero-filled array of cacheBytes gives the file exactly that length.
			out.write(new byte[cacheBytes]);
		}
		return f;
	}
}
