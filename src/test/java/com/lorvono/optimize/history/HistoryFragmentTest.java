/*
 * Exercises the history page, page 1 of CleanMgrActivity's pager, over the trace sources from
 * Traces. It covers the listed sources, cleaning the checked ones, stopping a clean midway, and
 * rows that open another screen or report a missing app. Two tests rebuild the page, once by
 * activity recreation and once by detaching and attaching its fragment, and expect nine rows, not
 * a doubled list. Rows are read as laid-out children, so historyList waits until children exist
 * before any test reads them.
 */
package com.lorvono.optimize.history;

import static com.lorvono.optimize.history.Traces.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvono.Idle;
import com.lorvono.optimize.cleanmgr.CleanMgrActivity;
import com.lorvono.optimize.sms.SmsMgrActivity;
import com.lorvono.optimize_oem9.R;
import com.lorvono.stubs.pm.SystemCachePackageManager;
import com.lorvono.view.ItemView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen lets all nine rows be laid out as children, which names and row rely on.
 */
@RunWith(RobolectricTestRunner.class)
// The cache page beside it measures caches through the stand-in, as a device answers.
@Config(qualifiers = "h1200dp", shadows = SystemCachePackageManager.class)
public class HistoryFragmentTest {

	@Test
	public void historyPageCleansCheckedSourcesAndOpensAssistScreens() throws Exception {
		ClipboardManager clip = Traces.setUp();
		CleanMgrActivity act = Robolectric.buildActivity(CleanMgrActivity.class).setup().get();
		act.findViewById(R.id.clean_mgr_history_title).performClick();
		ListView list = historyList(act);
		assertEquals("[Chromeの履歴, Google Earthの検索履歴, Google Playの検索履歴, クリップボード, "
				+ "ダウンロード, SMS, 通話履歴, Google検索の履歴, YouTubeの検索履歴]", names(list).toString());
		assertFalse(row(list, 0).isChecked());

		TextView clean = act.findViewById(R.id.viewpage_history_btn_clean);
		clean.performClick();
		// Cleaning with nothing checked shows only a toast asking for a choice.
		assertEquals("削除する項目を選択してください", ShadowToast.getTextOfLatestToast());

		// Checks positions 0, 1 and 3: the first two providers and the clipboard. Position 2 is
		// left, so PLAY keeps its entry.
		for (int i : new int[] {0, 1, 3})
			row(list, i).performClick();
		clean.performClick();
		Idle.poll(() -> "履歴を削除しました".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count(Traces.CHROME));
		assertEquals(0, count(Traces.EARTH));
		assertEquals(1, count(Traces.PLAY));
		// The clipboard is left holding an empty string.
		assertEquals("", clip.getText().toString());

		// Position 5 starts SmsMgrActivity instead of cleaning in place.
		row(list, 5).performClick();
		assertEquals(SmsMgrActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// Position 8 reports by toast that no app handles it.
		row(list, 8).performClick();
		assertEquals("対応するアプリが見つかりません", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopDuringCleanLeavesTheRemainingSourcesAsTheyWere() throws Exception {
		Traces.setUp();
		// Installed before the activity starts, so the page sees the package when it builds its
		// list.
		Traces.install("com.android.browser");
		CleanMgrActivity act = Robolectric.buildActivity(CleanMgrActivity.class).setup().get();
		act.findViewById(R.id.clean_mgr_history_title).performClick();
		ListView list = historyList(act);
		row(list, 0).performClick();
		row(list, 1).performClick();
		TextView clean = act.findViewById(R.id.viewpage_history_btn_clean);
		clean.performClick();
		// The default browser is cleaned on the UI thread, so the clean waits here for it.
		assertEquals("停止", clean.getText().toString());
		// A second click while the label reads stop halts the clean. The button goes back to the
		// delete label and CHROME keeps its entry.
		clean.performClick();
		Idle.poll(() -> "削除".equals(clean.getText().toString()));
		assertEquals(1, count(Traces.CHROME));
	}

	@Test
	public void pageRecreatedOnRotationListsEachSourceOnce() throws Exception {
		Traces.setUp();
		ActivityController<CleanMgrActivity> c = Robolectric.buildActivity(CleanMgrActivity.class).setup();
		c.get().findViewById(R.id.clean_mgr_history_title).performClick();
		historyList(c.get());
		// recreate rebuilds the activity and its fragments. The pager must come back on page 1
		// with nine rows, not eighteen.
		c.recreate();
		assertEquals(1, ((ViewPager) c.get().findViewById(R.id.clean_mgr_viewpager)).getCurrentItem());
		assertEquals(9, historyList(c.get()).getCount());
	}

	@Test
	public void pageViewRebuiltByThePagerListsEachSourceOnce() throws Exception {
		Traces.setUp();
		CleanMgrActivity act = Robolectric.buildActivity(CleanMgrActivity.class).setup().get();
		act.findViewById(R.id.clean_mgr_history_title).performClick();
		historyList(act);
		// A pager detaches a page it no longer keeps and attaches it again, with a new view.
		FragmentManager fm = act.getSupportFragmentManager();
		// Finds the page by the tag FragmentPagerAdapter gives it, built from the pager id and
		// position 1.
		Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.clean_mgr_viewpager + ":1");
		fm.beginTransaction().detach(page).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(page).commit();
		fm.executePendingTransactions();
		// Moving to the cache page and back makes the pager show the reattached page.
		act.findViewById(R.id.clean_mgr_cache_title).performClick();
		act.findViewById(R.id.clean_mgr_history_title).performClick();
		// Waits until the rebuilt page has set a tag on its clean button before counting rows.
		Idle.poll(() -> act.findViewById(R.id.viewpage_history_btn_clean).getTag() != null);
		assertEquals(9, historyList(act).getCount());
	}

	static ListView historyList(CleanMgrActivity act) throws InterruptedException {
		ListView list = act.findViewById(R.id.viewpage_history_list);
		// Requires adapter, data and laid-out children, since row and names read children rather
		// than adapter views.
		Idle.poll(() -> list.getAdapter() != null && list.getCount() > 0 && list.getChildCount() > 0);
		return list;
	}

	static ItemView row(ListView list, int i) {
		// Each list child wraps the ItemView as its first child.
		return (ItemView) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) row(list, i).findViewById(R.id.cmm_view_name)).getText().toString());
		return names;
	}
}
