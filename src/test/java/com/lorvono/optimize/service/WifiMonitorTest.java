/*
 * Robolectric tests for the automatic Wi-Fi handling of OptimizeService and for WifiConnectExe's
 * state check. Every test starts with the automatic-Wi-Fi setting on, two listed networks stored
 * through DBWifi and Wi-Fi enabled. Each test then arranges saved configurations, scan results and
 * the connection through the WifiManager and ConnectivityManager shadows. The checks run on their
 * own threads. The tests therefore poll with waitUntil and then join those threads with
 * joinWifiChecks before asserting, so no check is still running when the outcome is read. The
 * MeetingScans shadow forces two checks to overlap.
 */
package com.lorvono.optimize.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.common.util.concurrent.Uninterruptibles;
import com.lorvono.optimize.db.DBWifi;
import com.lorvono.optimize.set.SetHelper;
import com.lorvono.optimize.wifi.WifiConnectExe;
import com.lorvono.optimize.wifi.WifiEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WifiMonitorTest {
	final Application app = Device.app();
	final WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
	final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
	/**
	 * The same two names are written to the database in setup and passed to WifiConnectExe, so
	 * both sides agree on what is listed.
	 */
	final List<String> listed = Arrays.asList("HomeNet", "Office");
	ServiceController<OptimizeService> service;

	/** Smart Wi-Fi on with two listed networks, Wi-Fi on and not connected. */
	@Before
	public void smartWifiOn() {
		Device.onHomeScreen();
		SetHelper.setWifiAuto(app, true);
		DBWifi db = new DBWifi(app, true);
		for (String name : listed) {
			WifiEntry e = new WifiEntry();
			e.wifiName = name;
			e.wifiAlias = name;
			db.putWifiEntry(e);
		}
		db.close();
		// Wi-Fi is on by default, and each test turns it off where it needs to.
		wifi.setWifiEnabled(true);
	}

	@After
	public void stopService() {
		if (service != null) service.destroy();
	}

	@Test
	public void connectsToTheStrongestListedNetworkInReach() throws Exception {
		saved("HomeNet");
		int office = saved("Office");
		// "Cafe" is strongest but not listed. Of the listed networks, Office at −40 dBm beats
		// HomeNet at −70, so the Office configuration id must be the one enabled.
		inReach("Cafe", -30, "HomeNet", -70, "Office", -40);
		startAndTurnSmartWifiOn();
		waitUntil(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
		assertEquals(office, (int) shadowOf(wifi).getLastEnabledNetwork().first);

		connectedTo("Office");
		// Once connected to a listed network, no alarm to close Wi-Fi may be left behind.
		joinWifiChecks();
		assertTrue(wifi.isWifiEnabled());
		assertEquals(0, Device.alarms("oem9_broadcast_close_wifi").size());
	}

	@Test
	public void turnsWifiOffAfterTheSetDelayWhenNoListedNetworkIsInReach() throws Exception {
		inReach("Cafe", -30);
		startAndTurnSmartWifiOn();
		// Only an unlisted network is in reach, so a close alarm is scheduled; the set delay here
		// is five minutes.
		waitUntil(() -> Device.alarms("oem9_broadcast_close_wifi").size() == 1);
		joinWifiChecks();
		ScheduledAlarm close = Device.alarms("oem9_broadcast_close_wifi").get(0);
		OptimizeServiceTest.assertNear(System.currentTimeMillis() + 5 * 60000L, close.getTriggerAtMs());
		assertTrue(wifi.isWifiEnabled());

		Device.fire(close);
		// The close alarm turns Wi-Fi off and posts notification 2, whose tap opens the system
		// Wi-Fi settings.
		waitUntil(() -> shadowOf(nm).getNotification(2) != null);
		joinWifiChecks();
		assertFalse(wifi.isWifiEnabled());
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals("登録済みのネットワークが見つからないため、Wi-Fiをオフにしました", OptimizeServiceTest.text(n));
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(n.contentIntent).getSavedIntent().getAction());
	}

	/** Two scans in a row, no listed network in reach: their checks meet, and Wi-Fi still waits the delay. */
	@Test
	@Config(shadows = MeetingScans.class)
	public void twoQuickScansStillWaitTheSetDelayBeforeTurningWifiOff() throws Exception {
		inReach("Cafe", -30);
		service = Robolectric.buildService(OptimizeService.class).create();
		// Two scan broadcasts sent together make two checks read the scan list. Under MeetingScans
		// their reads overlap, and the test still expects a single close alarm with Wi-Fi left on.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
		joinWifiChecks();
		assertEquals(1, Device.alarms("oem9_broadcast_close_wifi").size());
		assertTrue(wifi.isWifiEnabled());
	}

	/** The first read of the scan list waits (up to a second) for a second reader and lets it finish first. */
	@Implements(WifiManager.class)
	public static class MeetingScans extends ShadowWifiManager {
		/**
		 * The counters are static, so every WifiManager instance in the test shares them.
		 */
		static final AtomicInteger reads = new AtomicInteger();
		static final CountDownLatch second = new CountDownLatch(1);

		@Implementation
		protected List<ScanResult> getScanResults() {
			int n = reads.incrementAndGet();
			// The second read opens the latch. Once open it stays open, so reads after the second
			// are not delayed.
			if (n == 2) second.countDown();
			// The first read waits at most one second for a second reader. If it arrives, the
			// first reader sleeps 500 ms more so the second's result comes back first; on timeout
			// it returns at once.
			if (n == 1 && Uninterruptibles.awaitUninterruptibly(second, 1, TimeUnit.SECONDS))
				Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
			return super.getScanResults();
		}
	}

	@Test
	public void checkStateAnswersForEachWifiSituation() {
		saved("HomeNet");
		// The checkState value is pinned for each situation in turn: Wi-Fi off, on with nothing
		// scanned, only an unlisted network in reach, connected to an unlisted network with a
		// listed one in reach, and connected to a listed network.
		wifi.setWifiEnabled(false);
		assertEquals(-999, new WifiConnectExe(app, listed).checkState);
		wifi.setWifiEnabled(true);
		assertEquals(1, new WifiConnectExe(app, listed).checkState);
		inReach("Cafe", -30);
		assertEquals(2, new WifiConnectExe(app, listed).checkState);
		inReach("Cafe", -30, "HomeNet", -60);
		connectedTo("Cafe");
		assertEquals(4, new WifiConnectExe(app, listed).checkState);
		connectedTo("HomeNet");
		assertEquals(0, new WifiConnectExe(app, listed).checkState);
	}

	private void startAndTurnSmartWifiOn() {
		service = Robolectric.buildService(OptimizeService.class).create();
		app.sendBroadcast(new Intent("oem9_broadcast_auto_wifi_on"));
		ShadowLooper.idleMainLooper();
	}

	private int saved(String ssid) {
		WifiConfiguration c = new WifiConfiguration();
		// Saved configurations hold the SSID in double quotes. The returned network id is what the
		// enable assert compares against.
		c.SSID = "\"" + ssid + "\"";
		return wifi.addNetwork(c);
	}

	private void inReach(Object... ssidLevel) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		// Arguments come in (SSID, level) pairs. An odd count or a level that is not an Integer
		// throws before any result is set.
		for (int i = 0; i < ssidLevel.length; i += 2) {
			ScanResult r = new ScanResult();
			r.SSID = (String) ssidLevel[i];
			r.level = (Integer) ssidLevel[i + 1];
			results.add(r);
		}
		shadowOf(wifi).setScanResults(results);
	}

	private void connectedTo(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		// Both the WifiInfo and the ConnectivityManager's Wi-Fi network info are set, so a check
		// that reads either one sees the connection.
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms up to 500 times, about ten seconds, then asserts so a timeout fails
		// the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
		assertTrue(done.getAsBoolean());
	}

	/** The checks run on threads of their own; waits for them to end. */
	private static void joinWifiChecks() throws InterruptedException {
		// Threads are found by having a frame of the check class in their stack, and each one is
		// joined for up to 20 seconds. Only threads alive at this snapshot are waited for.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : t.getValue())
				if (f.getClassName().endsWith("WifiMonitor$CheckAutoWifiRun")) {
					t.getKey().join(20000);
					break;
				}
	}
}
