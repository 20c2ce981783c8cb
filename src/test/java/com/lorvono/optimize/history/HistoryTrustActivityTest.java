/*
 * Marks trace sources as trusted in HistoryTrustActivity, opened from SetActivity, and checks that
 * a BkgClean run leaves them alone. In the first pass only row 0 is trusted and three sources are
 * cleaned. The second pass presses the select button, after which nothing is cleaned and fresh
 * data survives. backgroundClean runs BkgClean and waits for its completion callback.
 */
package com.lorvono.optimize.history;

import static com.lorvono.optimize.history.HistoryFragmentTest.row;
import static com.lorvono.optimize.history.Traces.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.widget.ListView;

import com.lorvono.Idle;
import com.lorvono.optimize.accelerate.BkgClean;
import com.lorvono.optimize.accelerate.Result;
import com.lorvono.optimize.set.SetActivity;
import com.lorvono.optimize_oem9.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTrustActivityTest {

	@Test
	public void trustedSourcesAreLeftByTheBackgroundClean() throws Exception {
		ClipboardManager clip = Traces.setUp();
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		set.findViewById(R.id.set_clean_item_hitstory).performClick();

		HistoryTrustActivity trust = openTrustList(set);
		ListView list = trust.findViewById(R.id.set_cleanlist_listview);
		// Four sources are listed: the three providers and the clipboard.
		assertEquals("[Chromeの履歴, Google Earthの検索履歴, Google Playの検索履歴, クリップボード]",
				HistoryFragmentTest.names(list).toString());
		row(list, 0).performClick();
		assertTrue(row(list, 0).isChecked());
		assertFalse(row(list, 1).isChecked());
		save(trust);

		// 3 = four listed sources minus the one trusted.
		assertEquals(3, backgroundClean().historyCount);
		// The sources may be emptied after the callback fires, so the poll waits for PLAY and the
		// clipboard.
		Idle.poll(() -> count(Traces.PLAY) == 0 && clip.getText().length() == 0);
		assertEquals(1, count(Traces.CHROME));
		assertEquals(0, count(Traces.EARTH));

		trust = openTrustList(set);
		list = trust.findViewById(R.id.set_cleanlist_listview);
		// The saved choice holds on reopening: row 0 is still checked and the clipboard row is
		// not.
		assertTrue(row(list, 0).isChecked());
		assertFalse(row(list, 3).isChecked());
		trust.findViewById(R.id.set_cleanlist_btn_select).performClick();
		save(trust);
		// New data in EARTH and the clipboard must survive, since the select button left every row
		// trusted.
		clip.setText("secret");
		Traces.add(Traces.EARTH);
		assertEquals(0, backgroundClean().historyCount);
		assertEquals(1, count(Traces.EARTH));
		assertEquals("secret", clip.getText().toString());
	}

	static HistoryTrustActivity openTrustList(SetActivity set) throws InterruptedException {
		set.findViewById(R.id.set_privacy_trace).performClick();
		HistoryTrustActivity trust = Robolectric.buildActivity(HistoryTrustActivity.class,
				shadowOf(set).getNextStartedActivity()).setup().get();
		ListView list = trust.findViewById(R.id.set_cleanlist_listview);
		Idle.poll(() -> list.getAdapter() != null && list.getChildCount() > 0);
		return trust;
	}

	static void save(HistoryTrustActivity trust) throws InterruptedException {
		trust.findViewById(R.id.set_cleanlist_btn_save).performClick();
		// Save finishes the activity. The poll waits for that before checking the toast.
		Idle.poll(trust::isFinishing);
		assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
	}

	static Result backgroundClean() throws InterruptedException {
		AtomicReference<Result> res = new AtomicReference<>();
		BkgClean clean = new BkgClean(RuntimeEnvironment.getApplication(), 0);
		// The callback stores the Result. The AtomicReference makes the value written by the
		// callback visible to the poll.
		clean.setCleanComplete(res::set);
		clean.startAccelerate();
		Idle.poll(() -> res.get() != null);
		return res.get();
	}
}
