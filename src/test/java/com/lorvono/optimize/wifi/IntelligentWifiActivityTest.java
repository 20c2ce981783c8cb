/*
 * Robolectric tests for the smart Wi-Fi screen: saved network aliases stored through DBWifi, the
 * on/off slide switch, the auto-connect checkbox and the add dialog that lists scanned networks.
 * The hotspot state comes from ShadowHotspotWifiManager's static apState, which setUp resets. open
 * builds the screen and sets scan results with "Office" listed twice. The dialog is expected to
 * list only two networks. Helpers read what the app recorded: database rows through a fresh
 * DBWifi, and broadcasts and receivers through the application shadow. Broadcasts are sent by hand
 * and the main looper is idled, so receivers run at fixed points.
 */
package com.lorvono.optimize.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;
import com.lorvono.optimize.db.DBWifi;
import com.lorvono.optimize.set.SetHelper;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.SlideButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspotWifiManager.class)
public class IntelligentWifiActivityTest {
	/**
	 * These three fields are set by open, which must run before any helper that uses act or wifi.
	 */
	ActivityController<IntelligentWifiActivity> screen;
	IntelligentWifiActivity act;
	WifiManager wifi;

	@Before
	public void setUp() {
		// apState is static and would otherwise carry an enabled hotspot over into later tests.
		ShadowHotspotWifiManager.apState = WifiManager.WIFI_AP_STATE_DISABLED;
	}

	private void open() {
		screen = Robolectric.buildActivity(IntelligentWifiActivity.class).setup();
		act = screen.get();
		wifi = (WifiManager) act.getSystemService(Context.WIFI_SERVICE);
		// Set after setup, so the screen itself shows no scan results until a dialog asks for
		// them.
		shadowOf(wifi).setScanResults(Arrays.asList(scan("Office"), scan("Home"), scan("Office")));
	}

	@Test
	public void addRenameAndDeleteANetworkRoundTripThroughTheDatabase() {
		open();
		ListView saved = act.findViewById(R.id.wifi_lv_result);
		// The database starts empty in tests that seed nothing.
		assertEquals(0, saved.getCount());

		Dialog dlg = openDialog();
		ListView scanned = dlg.findViewById(R.id.dialog_list);
		// Two entries from three scan results: the repeated "Office" appears once.
		assertEquals(2, scanned.getCount());
		EditText alias = pick(dlg, 0);
		// Picking a network with no saved alias fills the edit box with its SSID.
		assertEquals("Office", alias.getText().toString());
		alias.setText("仕事");
		dlg.findViewById(R.id.dialog_wifi_btn_save).performClick();
		assertFalse(dlg.isShowing());
		// dbRows writes each row as name=alias.
		assertEquals(Arrays.asList("Office=仕事"), dbRows());
		assertEquals("仕事", rowText(saved, 0));
		// Saving a new network sends an auto-Wi-Fi-changed broadcast with action_type true and the
		// SSID.
		assertChanged(true, "Office");

		dlg = openDialog();
		alias = pick(dlg, 0);
		// Picking a saved network fills in its stored alias, and saving renames it: the list still
		// has one row.
		assertEquals("仕事", alias.getText().toString());
		alias.setText("職場");
		dlg.findViewById(R.id.dialog_wifi_btn_save).performClick();
		assertEquals(Arrays.asList("Office=職場"), dbRows());
		assertEquals(1, saved.getCount());
		assertEquals("職場", rowText(saved, 0));

		// A long press deletes the row, shows a toast with the alias and sends the changed
		// broadcast with action_type false.
		saved.getChildAt(0).performLongClick();
		assertEquals(0, dbRows().size());
		assertEquals(0, saved.getCount());
		assertEquals("職場 を削除しました", ShadowToast.getTextOfLatestToast());
		assertChanged(false, "Office");
	}

	@Test
	public void switchTurnsWifiOnAndOffAndAutoBoxIsSavedAndSent() throws InterruptedException {
		open();
		SlideButton sw = act.findViewById(R.id.wifi_slideBtn);
		// The switch starts on because Wi-Fi starts enabled here.
		assertTrue(sw.mbNowChoose);
		slide(sw, false);
		// Waits up to 100 × 10 ms of real time, since the change need not happen on the main
		// thread.
		for (int i = 0; i < 100 && wifi.isWifiEnabled(); i++) Thread.sleep(10);
		assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiState());
		// The switch moves only when the state broadcast arrives.
		stateBroadcast(WifiManager.WIFI_STATE_DISABLED);
		assertFalse(sw.mbNowChoose);

		// Turned on elsewhere while the screen was away, then off again while it is shown.
		screen.pause();
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		// On resume the screen reads the state again without a broadcast.
		screen.resume();
		assertTrue(sw.mbNowChoose);
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		stateBroadcast(WifiManager.WIFI_STATE_DISABLED);
		assertFalse(sw.mbNowChoose);

		// With the hotspot on, turning Wi-Fi on is refused with a toast and the switch stays off;
		// the add button opens no dialog and shows the second toast.
		ShadowHotspotWifiManager.apState = WifiManager.WIFI_AP_STATE_ENABLED;
		slide(sw, true);
		assertEquals("テザリングがオンのため、Wi-Fiを操作できません", ShadowToast.getTextOfLatestToast());
		assertFalse(sw.mbNowChoose);
		assertFalse(wifi.isWifiEnabled());
		act.findViewById(R.id.wifi_btn_add).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, ShadowToast.shownToastCount());
		ShadowHotspotWifiManager.apState = WifiManager.WIFI_AP_STATE_DISABLED;
		slide(sw, true);
		for (int i = 0; i < 100 && !wifi.isWifiEnabled(); i++) Thread.sleep(10);
		assertTrue(wifi.isWifiEnabled());

		CheckBox auto = act.findViewById(R.id.wifi_ckb_wifi_switch);
		assertFalse(auto.isChecked());
		auto.performClick();
		// Each click saves the auto setting, and on and off each send the auto-on broadcast,
		// giving the two counted at the end.
		assertTrue(SetHelper.getSettingWifiAuto(act));
		auto.performClick();
		assertFalse(SetHelper.getSettingWifiAuto(act));
		assertEquals(2, autoOnCount());
	}

	@Test
	public void dialogOpensWifiAndRefusesMissingOrTakenAliases() {
		// Seeded before open, so the screen's first list already holds the Home row.
		DBWifi db = new DBWifi(RuntimeEnvironment.getApplication(), true);
		WifiEntry home = new WifiEntry();
		home.wifiName = "Home";
		home.wifiAlias = "自宅";
		db.putWifiEntry(home);
		db.close();
		SetHelper.setWifiAuto(RuntimeEnvironment.getApplication(), true);
		open();
		ListView saved = act.findViewById(R.id.wifi_lv_result);
		assertEquals("自宅", rowText(saved, 0));
		// Wi-Fi is off, so opening the dialog must turn it on first.
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);

		Dialog dlg = openDialog();
		// Auto-connect is off while the dialog is open and comes back when the dialog saves.
		assertFalse(SetHelper.getSettingWifiAuto(act));
		TextView des = dlg.findViewById(R.id.dialog_tv_des);
		assertEquals("Wi-Fiをオンにしています…", des.getText().toString());
		// One second of looper time turns Wi-Fi on; the list fills only after the state broadcast
		// and two more seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(wifi.isWifiEnabled());
		stateBroadcast(WifiManager.WIFI_STATE_ENABLED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, ((ListView) dlg.findViewById(R.id.dialog_list)).getCount());

		dlg.findViewById(R.id.dialog_wifi_btn_save).performClick();
		// Saving with no network picked is refused.
		assertEquals("ネットワークを選択してください", ShadowToast.getTextOfLatestToast());
		EditText alias = pick(dlg, 0);
		// A name of blank spaces gets the same refusal as an empty one.
		alias.setText(" ");
		dlg.findViewById(R.id.dialog_wifi_btn_save).performClick();
		assertEquals("名前を入力してください", ShadowToast.getTextOfLatestToast());
		// "自宅" already belongs to Home, so it cannot name Office.
		alias.setText("自宅");
		dlg.findViewById(R.id.dialog_wifi_btn_save).performClick();
		assertEquals("この名前はすでに使われています", ShadowToast.getTextOfLatestToast());
		// A refused save keeps the dialog open and the database unchanged.
		assertTrue(dlg.isShowing());
		assertEquals(Arrays.asList("Home=自宅"), dbRows());

		// Home keeps its own alias: not "taken". Saving closes the dialog and gives auto-connect back.
		alias = pick(dlg, 1);
		// Picking Home fills in its own saved alias.
		assertEquals("自宅", alias.getText().toString());
		dlg.findViewById(R.id.dialog_wifi_btn_save).performClick();
		assertFalse(dlg.isShowing());
		assertEquals(Arrays.asList("Home=自宅"), dbRows());
		assertTrue(SetHelper.getSettingWifiAuto(act));
		assertEquals("one notice on opening, one on closing", 2, autoOnCount());
	}

	@Test
	public void dialogOpenedWhileWifiIsTurningOnFillsItsListOnceItIsOn() throws InterruptedException {
		open();
		// The state stays ENABLING until the thread below sets ENABLED after 2 s of real time.
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
		Thread turningOn = new Thread(() -> {
			Uninterruptibles.sleepUninterruptibly(2, TimeUnit.SECONDS);
			shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		});
		turningOn.start();
		Dialog dlg = openDialog();
		assertEquals("Wi-Fiをオンにしています…", ((TextView) dlg.findViewById(R.id.dialog_tv_des)).getText().toString());
		// The broadcast is sent only after the state is ENABLED, so the dialog sees Wi-Fi on when
		// it handles it.
		turningOn.join();
		stateBroadcast(WifiManager.WIFI_STATE_ENABLED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, ((ListView) dlg.findViewById(R.id.dialog_list)).getCount());
	}

	@Test
	public void screenListensForWifiChangesOnceAndOnlyWhileShown() {
		open();
		// Repeated pause and resume leave one receiver, and a final pause leaves none.
		screen.pause().resume().pause().resume();
		assertEquals(1, wifiStateReceivers());
		screen.pause();
		assertEquals(0, wifiStateReceivers());
	}

	/**
	 * Counts registered receivers of the screen's WifiReceiver type.
	 */
	private static int wifiStateReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof IntelligentWifiActivity.WifiReceiver) n++;
		return n;
	}

	/**
	 * Only the SSID is set; other fields keep their defaults.
	 */
	private static ScanResult scan(String ssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		return r;
	}

	private Dialog openDialog() {
		act.findViewById(R.id.wifi_btn_add).performClick();
		// Runs posted work so the dialog is shown before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static EditText pick(Dialog dlg, int position) {
		ListView scanned = dlg.findViewById(R.id.dialog_list);
		// Idles first so the list has its child views laid out before one is clicked; the item id
		// passed equals the position.
		shadowOf(Looper.getMainLooper()).idle();
		scanned.performItemClick(scanned.getChildAt(position), position, position);
		return dlg.findViewById(R.id.dialog_wifi_edit);
	}

	private static String rowText(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// Expects each row's view to be a TextView.
		return ((TextView) list.getChildAt(position)).getText().toString();
	}

	private static void slide(SlideButton sw, boolean on) {
		// A tap 2 px from the right edge asks for on, 2 px from the left for off; down and up at
		// the same point.
		float x = on ? sw.getWidth() - 2 : 2;
		sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 2, 0));
		sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 2, 0));
	}

	private void stateBroadcast(int state) {
		act.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
		// Idles so the registered receivers run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> dbRows() {
		// Opens its own connection and closes it, so each call sees what is currently saved.
		DBWifi db = new DBWifi(act, false);
		List<String> rows = new ArrayList<>();
		for (WifiEntry e : db.getWifiList()) rows.add(e.wifiName + "=" + e.wifiAlias);
		db.close();
		return rows;
	}

	/**
	 * Uses only the last changed broadcast; the default !added makes a missing extra fail.
	 */
	private void assertChanged(boolean added, String ssid) {
		Intent last = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("oem9_broadcast_auto_wifi_changed".equals(i.getAction())) last = i;
		assertEquals(added, last.getBooleanExtra("action_type", !added));
		assertEquals(ssid, last.getStringExtra("wifi_name"));
	}

	/**
	 * Counts every auto-on broadcast sent since the test began, not just the latest one.
	 */
	private int autoOnCount() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("oem9_broadcast_auto_wifi_on".equals(i.getAction())) n++;
		return n;
	}
}
