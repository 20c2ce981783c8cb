/*
 * Seeds a call log of two calls from a named number and one from an unnamed number, then drives
 * CallRecordMgrActivity end to end. Rows are grouped per number with a call count, the sort popup
 * narrows the list to strangers or contacts, and deleting a checked row removes that number's
 * calls from the provider. The other two tests call Sorter comparators and CallMgrAdapter directly
 * with hand-built CallExecuter.Entry objects. Scan and clear progress is read from the main
 * button's tag, so waitFor must come before rows are read.
 */
package com.lorvono.optimize.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvono.Idle;
import com.lorvono.optimize_oem9.R;
import com.lorvono.stubs.phone.PhoneDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CallRecordMgrActivityTest {
	/**
	 * FRIEND is logged with a name and so is grouped as a contact. STRANGER is logged with a null
	 * name.
	 */
	static final String FRIEND = "09011112222", STRANGER = "08033334444";
	ContentResolver resolver;

	@Before
	public void setUp() {
		// Registers PhoneDataProvider under the call_log authority so CallLog.Calls.CONTENT_URI
		// resolves to it. It must run before the inserts below.
		Robolectric.buildContentProvider(PhoneDataProvider.class).create("call_log");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		call(FRIEND, "山田", 1000);
		call(FRIEND, "山田", 2000);
		// Dates 1000, 2000 and 3000 ms. FRIEND's two calls become one row counted (2).
		call(STRANGER, null, 3000);
	}

	@Test
	public void listsCallsByNumberSortsAndDeletesCheckedNumbers() {
		CallRecordMgrActivity act = Robolectric.buildActivity(CallRecordMgrActivity.class).setup().get();
		waitFor(act, CallMgr.STEP_SCANED);
		// Stranger comes first because its newest call (3000) is later than FRIEND's newest
		// (2000). A named group shows its name, not its number.
		assertEquals(Arrays.asList(STRANGER + " (1)", "山田 (2)"), rows(act));
		assertEquals("2", count(act));

		sortBy(act, SortMenu.TYPE_STRANGER);
		assertEquals(Arrays.asList(STRANGER + " (1)"), rows(act));
		assertEquals("1", count(act));
		sortBy(act, SortMenu.TYPE_CONTRACT);
		assertEquals(Arrays.asList("山田 (2)"), rows(act));
		assertEquals("1", count(act));
		// Back to the full list so that position 1 below is FRIEND's row.
		sortBy(act, SortMenu.TYPE_ALL);

		ListView list = act.findViewById(R.id.call_lv_result);
		// Clicks position 1, the FRIEND group, to check it before the delete.
		list.performItemClick(row(list, 1), 1, 1);
		act.findViewById(R.id.call_btn_main).performClick();
		waitFor(act, CallMgr.STEP_CLEAED);
		assertEquals(Arrays.asList(STRANGER + " (1)"), rows(act));
		assertEquals("1", count(act));
		// Only STRANGER's one call is left in the provider, so both FRIEND calls were deleted, not
		// just the row.
		try (Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, new String[] { "number" }, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(STRANGER, c.getString(0));
		}
	}

	@Test
	public void sortersPutTheChosenGroupFirstNewestFirst() {
		CallExecuter.Entry friendOld = entry("山田", 1), friendNew = entry("佐藤", 3), stranger = entry(null, 2),
				strangerTwin = entry(null, 2), friendTwin = entry("鈴木", 3);
		List<CallExecuter.Entry> all = Arrays.asList(friendOld, stranger, friendNew);
		// With contacts first and newest first within a group, friendNew (3) and friendOld (1)
		// come before stranger (2). TYPE_STRANGER puts stranger first. TYPE_ALL and the unknown
		// type 9 order only by date: 3, 2, 1.
		assertEquals(Arrays.asList(friendNew, friendOld, stranger), sorted(all, Sorter.TYPE_CONTRACT));
		assertEquals(Arrays.asList(stranger, friendNew, friendOld), sorted(all, Sorter.TYPE_STRANGER));
		assertEquals(Arrays.asList(friendNew, stranger, friendOld), sorted(all, Sorter.TYPE_ALL));
		assertEquals(Arrays.asList(friendNew, stranger, friendOld), sorted(all, 9));
		// Equal dates in one group compare as equal both ways, as Comparator's contract asks.
		for (int type = 0; type < 3; type++) {
			Comparator<CallExecuter.Entry> c = Sorter.getComparator(type);
			assertEquals(0, c.compare(stranger, strangerTwin) + c.compare(strangerTwin, stranger));
			assertEquals(0, c.compare(friendNew, friendTwin) + c.compare(friendTwin, friendNew));
		}
	}

	@Test
	public void selectAllOnAnEmptyViewChecksNoHiddenEntry() {
		// The adapter is built on the application context with no activity. Sorting by
		// TYPE_STRANGER hides the only entry, because it has a name.
		CallMgrAdapter adapter = new CallMgrAdapter(RuntimeEnvironment.getApplication());
		CallExecuter.Entry friend = entry("山田", 1);
		adapter.addData(friend);
		adapter.sort(Sorter.TYPE_STRANGER);
		adapter.checkAll(true);
		// checkAll reaches only the shown entries, so the hidden contact stays unchecked.
		assertFalse(friend.isChecked);
	}

	private void call(String number, String name, long date) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("name", name);
		values.put("type", CallLog.Calls.INCOMING_TYPE);
		values.put("date", date);
		resolver.insert(CallLog.Calls.CONTENT_URI, values);
	}

	private static void sortBy(CallRecordMgrActivity act, int choice) {
		act.findViewById(R.id.call_btn_sort).performClick();
		// The popup is taken from the application shadow's latest popup. The choice is then passed
		// as both position and id.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		((ListView) menu.getContentView().findViewById(R.id.menu_list)).performItemClick(null, choice, choice);
		// Runs queued main-looper work so the list is refiltered before rows or the count are
		// read.
		ShadowLooper.idleMainLooper();
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading laid-out children, so any
		// position can be read.
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> rows(CallRecordMgrActivity act) {
		ListView list = act.findViewById(R.id.call_lv_result);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) row(list, i).findViewById(R.id.call_item_number)).getText().toString());
		}
		return out;
	}

	private static String count(CallRecordMgrActivity act) {
		return ((TextView) act.findViewById(R.id.call_tv_conversation_count)).getText().toString();
	}

	private static CallExecuter.Entry entry(String name, long date) {
		CallExecuter.Entry e = new CallExecuter.Entry();
		e.name = name;
		e.date = date;
		return e;
	}

	private static List<CallExecuter.Entry> sorted(List<CallExecuter.Entry> entries, int type) {
		List<CallExecuter.Entry> out = new ArrayList<>(entries);
		out.sort(Sorter.getComparator(type));
		return out;
	}

	private static void waitFor(CallRecordMgrActivity act, int step) {
		// The main button's tag holds the current CallMgr step. Idle.untilTag waits for it to
		// reach step.
		Idle.untilTag(act.findViewById(R.id.call_btn_main), step);
	}
}
