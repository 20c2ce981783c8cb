/*
 * Runs the SMS manager screens under Robolectric against PhoneDataProvider, registered under the
 * messaging and contacts authorities and seeded in setUp with one contact and two conversations.
 * The tests drive the conversation list, its sort menu and deletion, then the conversation screen
 * and the result it hands back to the list. They also call the sorter comparators and the adapter
 * directly. Helpers read rows by building views through the adapter, and they wait on the main
 * button's tag, which carries the manager's step.
 */
package com.lorvono.optimize.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
public class SmsMgrActivityTest {
	/**
	 * FRIEND gets a contact entry in setUp, so its rows show the name 山田; STRANGER has none, so
	 * its rows show the number itself.
	 */
	static final String FRIEND = "09011112222", STRANGER = "08033334444";
	ContentResolver resolver;

	@Before
	public void setUp() {
		for (String authority : new String[] { "mms-sms", "sms", "mms", "com.android.contacts" }) {
			Robolectric.buildContentProvider(PhoneDataProvider.class).create(authority);
		}
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Maps FRIEND's number to a display name, which the conversation rows show in place of the
		// number.
		insert("content://com.android.contacts/data/phones", "display_name", "山田", "data1", FRIEND);
		// Two SMS for FRIEND, of type 1 and type 2, at 1000 and 2000 ms; the newer one, 元気です, is
		// the body the list shows for this conversation.
		insert("content://sms", "address", FRIEND, "date", 1000L, "type", 1, "body", "こんにちは");
		insert("content://sms", "address", FRIEND, "date", 2000L, "type", 2, "body", "元気です");
		// MMS dates are seconds; subject charset 106 is UTF-8.
		insert("content://mms", "address", STRANGER, "date", 1L, "m_type", 132, "sub", "Photo", "sub_cs", 106);
		// At 3000 ms this is the newest message overall, which puts the stranger's conversation
		// first in the default order; its MMS at 1 s (1000 ms) is the older of the two.
		insert("content://sms", "address", STRANGER, "date", 3000L, "type", 1, "body", "広告です");
	}

	/**
	 * Four messages in two conversations, each row reading "number-or-name (count) latest body".
	 * Sort position 2 keeps only the stranger, 1 keeps only the contact and 0 keeps both, and the
	 * totals follow the rows shown.
	 */
	@Test
	public void listsSortsAndDeletesConversations() {
		SmsMgrActivity act = startScanned();
		assertEquals(Arrays.asList(STRANGER + " (2) 広告です", "山田 (2) 元気です"), rows(act));
		assertCounts(act, "4", "2");

		sortBy(act, 2);
		assertEquals(Arrays.asList(STRANGER + " (2) 広告です"), rows(act));
		assertCounts(act, "2", "1");
		sortBy(act, 1);
		assertEquals(Arrays.asList("山田 (2) 元気です"), rows(act));
		assertCounts(act, "2", "1");
		// Back to the full list, so position 0 below is the stranger's conversation, the newest
		// one.
		sortBy(act, 0);

		// Checks the stranger's conversation; the main button then deletes the checked
		// conversations.
		row(list(act), 0).findViewById(R.id.sms_item_checkbox).performClick();
		act.findViewById(R.id.sms_btn_main).performClick();
		// The test moves on only once the main button's tag reads STEP_CLEAED.
		Idle.until(() -> Integer.valueOf(SmsMgr.STEP_CLEAED).equals(act.findViewById(R.id.sms_btn_main).getTag()));
		assertEquals(Arrays.asList("山田 (2) 元気です"), rows(act));
		assertCounts(act, "2", "1");
		// The provider confirms the delete: thread 2, the stranger's, is empty, while thread 1
		// keeps FRIEND's two SMS.
		assertEquals(0, count("content://mms-sms/conversations/2"));
		assertEquals(2, count("content://mms-sms/conversations/1"));
	}

	/**
	 * Opens the stranger's conversation from the list filtered by position 2, deletes its SMS
	 * there and returns the result to the list, which then shows only the MMS.
	 */
	@Test
	public void conversationDeletesOneMessageAndHandsTheChangeBack() {
		SmsMgrActivity act = startScanned();
		sortBy(act, 2);
		ListView list = list(act);
		list.performItemClick(row(list, 0), 0, 0);
		// Robolectric records the started intent instead of launching it, so the conversation
		// activity is built here from that same intent.
		Intent open = shadowOf(act).getNextStartedActivity();
		ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
		Idle.until(() -> Integer.valueOf(ConversationMgr.STEP_SCANED).equals(conv.findViewById(R.id.conversation_btn_main).getTag()));
		// With no contact, the title is the bare number.
		assertEquals(STRANGER, ((TextView) conv.findViewById(R.id.conversation_tv_title)).getText().toString());
		// Messages run oldest first: the MMS at 1 s (1000 ms) comes before the SMS at 3000 ms, and
		// the MMS shows "(MMS)" with its subject.
		assertEquals(Arrays.asList(STRANGER + ": (MMS) Photo", STRANGER + ": 広告です"), messages(conv));

		ListView messages = conv.findViewById(R.id.conversation_lv_result);
		// Selects the SMS at position 1 for deletion and leaves the MMS unselected.
		messages.performItemClick(row(messages, 1), 1, 1);
		conv.findViewById(R.id.conversation_btn_main).performClick();
		Idle.until(() -> Integer.valueOf(ConversationMgr.STEP_CLEAED).equals(conv.findViewById(R.id.conversation_btn_main).getTag()));
		assertEquals(Arrays.asList(STRANGER + ": (MMS) Photo"), messages(conv));
		assertEquals("1", ((TextView) conv.findViewById(R.id.conversation_tv_conversation_count)).getText().toString());
		// Only the MMS remains in thread 2.
		assertEquals(1, count("content://mms-sms/conversations/2"));

		conv.findViewById(R.id.conversation_btn_back).performClick();
		assertTrue(conv.isFinishing());
		// Passes conv's result code and intent to receiveResult, which delivers them to the list
		// activity's onActivityResult.
		shadowOf(act).receiveResult(open, shadowOf(conv).getResultCode(), shadowOf(conv).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(conv).getResultCode());
		// The list is still filtered to strangers, so it now shows one message with the MMS as the
		// latest, and both totals drop to 1.
		assertEquals(Arrays.asList(STRANGER + " (1) (MMS) Photo"), rows(act));
		assertCounts(act, "1", "1");
	}

	/**
	 * Covers the three sorter types: contacts first, strangers first, or all by date. Each keeps
	 * newer entries first within a group, and an unknown type (9) orders like TYPE_ALL.
	 */
	@Test
	public void sortersPutTheChosenGroupFirstNewestFirst() {
		// A null contractName marks a stranger. Dates 1, 2 and 3 set the newest-first order, and
		// each twin shares its date with an entry of the same group.
		SmsExecuter.Entry friendOld = entry("山田", 1), friendNew = entry("佐藤", 3), stranger = entry(null, 2),
				strangerTwin = entry(null, 2), friendTwin = entry("鈴木", 3);
		List<SmsExecuter.Entry> all = Arrays.asList(friendOld, stranger, friendNew);
		// Contacts first: 佐藤 (3) before 山田 (1), then the stranger.
		assertEquals(Arrays.asList(friendNew, friendOld, stranger), sorted(all, Sorter.TYPE_CONTRACT));
		assertEquals(Arrays.asList(stranger, friendNew, friendOld), sorted(all, Sorter.TYPE_STRANGER));
		// By date alone the order is 3, 2, 1.
		assertEquals(Arrays.asList(friendNew, stranger, friendOld), sorted(all, Sorter.TYPE_ALL));
		assertEquals(Arrays.asList(friendNew, stranger, friendOld), sorted(all, 9));
		// Equal dates in one group compare as equal both ways, as Comparator's contract asks.
		for (int type = 0; type < 3; type++) {
			Comparator<SmsExecuter.Entry> c = Sorter.getComparator(type);
			// The sum is zero when the two calls return opposite values, both zero included.
			assertEquals(0, c.compare(stranger, strangerTwin) + c.compare(strangerTwin, stranger));
			assertEquals(0, c.compare(friendNew, friendTwin) + c.compare(friendTwin, friendNew));
		}
	}

	/**
	 * Sorting to strangers only leaves no visible row. Select-all must act only on what is shown,
	 * so the hidden contact stays unchecked.
	 */
	@Test
	public void selectAllOnAnEmptyViewChecksNoHiddenEntry() {
		SmsMgrAdapter adapter = new SmsMgrAdapter(RuntimeEnvironment.getApplication());
		SmsExecuter.Entry friend = entry("山田", 1);
		adapter.addData(friend);
		adapter.sort(Sorter.TYPE_STRANGER);
		adapter.checkAll(true);
		assertFalse(friend.isChecked);
	}

	/**
	 * Builds the list screen through its full lifecycle and returns once the main button's tag
	 * reads STEP_SCANED.
	 */
	private SmsMgrActivity startScanned() {
		SmsMgrActivity act = Robolectric.buildActivity(SmsMgrActivity.class).setup().get();
		Idle.until(() -> Integer.valueOf(SmsMgr.STEP_SCANED).equals(act.findViewById(R.id.sms_btn_main).getTag()));
		return act;
	}

	/**
	 * Opens the sort popup and picks the menu item at position choice with a null view. It then
	 * idles the main looper so the list is refreshed before the caller reads it.
	 */
	private static void sortBy(Activity act, int choice) {
		act.findViewById(R.id.sms_btn_sort).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		((ListView) menu.getContentView().findViewById(R.id.menu_list)).performItemClick(null, choice, choice);
		ShadowLooper.idleMainLooper();
	}

	private static ListView list(Activity act) {
		return act.findViewById(R.id.sms_lv_result);
	}

	/**
	 * Builds the row straight from the adapter with no recycled view, so it works whether or not
	 * the ListView has laid out its children.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Each row as "number-or-name description", for example "山田 (2) 元気です".
	 */
	private static List<String> rows(Activity act) {
		ListView list = list(act);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			out.add(text(row, R.id.sms_item_number) + " " + text(row, R.id.sms_item_des));
		}
		return out;
	}

	private static List<String> messages(Activity act) {
		ListView list = act.findViewById(R.id.conversation_lv_result);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(text(row(list, i), R.id.conversation_item_body));
		}
		return out;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the message and conversation totals from the window's decor view.
	 */
	private static void assertCounts(Activity act, String messages, String conversations) {
		assertEquals(messages, text(act.getWindow().getDecorView(), R.id.sms_tv_sms_count));
		assertEquals(conversations, text(act.getWindow().getDecorView(), R.id.sms_tv_conversation_count));
	}

	private static SmsExecuter.Entry entry(String name, long date) {
		SmsExecuter.Entry e = new SmsExecuter.Entry();
		e.contractName = name;
		e.date = date;
		return e;
	}

	private static List<SmsExecuter.Entry> sorted(List<SmsExecuter.Entry> entries, int type) {
		List<SmsExecuter.Entry> out = new ArrayList<>(entries);
		out.sort(Sorter.getComparator(type));
		return out;
	}

	/**
	 * keyValues alternates column name and value, and each value is stored as its String.valueOf
	 * text, so 1000L becomes "1000". An odd count throws on the missing last value.
	 */
	private void insert(String uri, Object... keyValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < keyValues.length; i += 2) {
			values.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
		}
		resolver.insert(Uri.parse(uri), values);
	}

	/**
	 * Counts the rows of a query with no projection or selection; try-with-resources closes the
	 * cursor.
	 */
	private int count(String uri) {
		try (Cursor c = resolver.query(Uri.parse(uri), null, null, null, null)) {
			return c.getCount();
		}
	}
}
