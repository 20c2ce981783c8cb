/*
 * Exercises the utilities list, whose three rows open the signal booster, the large-file screen
 * and the APK screen. The booster is followed through each of its checks: a one-time warning
 * dialog, toasts for no SIM and for airplane mode, and a hotspot warning that can cancel. It ends
 * with an overlay window, added through WindowManager, that reports completion and then removes
 * itself. ShadowHotspotWifiManager supplies the hotspot state the booster sees.
 */
package com.lorvono.optimize.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize.apk.ApkMgrActivity;
import com.lorvono.optimize.file.FileMgrActivity;
import com.lorvono.optimize.tip.SignalWarnDialog;
import com.lorvono.optimize.wifi.ShadowHotspotWifiManager;
import com.lorvono.optimize_oem9.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspotWifiManager.class)
public class UtilsActivityTest {
	UtilsActivity act;
	ListView rows;

	@Before
	public void setUp() {
		// apState is static, so it is reset before each activity is built; this keeps one test's
		// hotspot state out of the next.
		ShadowHotspotWifiManager.apState = WifiManager.WIFI_AP_STATE_DISABLED;
		act = Robolectric.buildActivity(UtilsActivity.class).setup().get();
		rows = act.findViewById(R.id.utils_list);
		// Runs queued main-looper work so the list rows exist before getChildAt is used.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachRowOpensItsScreen() {
		assertEquals(3, rows.getCount());
		assertEquals("電波強化", title(0));

		assertEquals("大きなファイル", title(1));
		click(1);
		assertOpens(FileMgrActivity.class);
		assertEquals("APKファイル", title(2));
		click(2);
		assertOpens(ApkMgrActivity.class);

		// Signal boost: the warning comes first, once; the booster runs when it is closed
		// (with no SIM serial here, so it answers with its toast).
		click(0);
		Dialog warn = ShadowDialog.getLatestDialog();
		assertEquals(act.getString(R.string.signal_warn_dialog_content),
				((TextView) warn.findViewById(R.id.dialog_log_text)).getText().toString());
		assertEquals(0, ShadowToast.shownToastCount());
		warn.findViewById(R.id.dialog_log_btn).performClick();
		assertFalse(warn.isShowing());
		// No SIM serial is set in this test, so the booster answers with the no-SIM toast.
		assertEquals("SIMカードが利用できません", ShadowToast.getTextOfLatestToast());
		click(0);
		// The second click shows no new dialog and goes straight to the booster, which adds a
		// second toast.
		assertEquals(warn, ShadowDialog.getLatestDialog());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void boosterGivesNoSimOrAirplaneToastElseRunsItsOverlay() throws InterruptedException {
		// Marks the warning as already seen, so click(0) goes straight to the booster's checks.
		Settings.set(act, SignalWarnDialog.KEY_IS_FIRST_USE, false);
		TelephonyManager phone = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimSerialNumber("8981100000000000000");
		// A serial alone isn't enough: with the SIM absent, the no-SIM toast still comes.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		click(0);
		assertEquals("SIMカードが利用できません", ShadowToast.getTextOfLatestToast());

		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		ShadowSettings.setAirplaneMode(true);
		click(0);
		assertEquals("機内モードがオンになっています", ShadowToast.getTextOfLatestToast());
		// Airplane mode stops the booster before its overlay is added.
		assertNull(overlay());

		// Airplane mode off, hotspot on: its warning first; cancel stops, OK boosts.
		ShadowSettings.setAirplaneMode(false);
		ShadowHotspotWifiManager.apState = WifiManager.WIFI_AP_STATE_ENABLED;
		click(0);
		Dialog hotspot = ShadowDialog.getLatestDialog();
		hotspot.findViewById(R.id.dialog_signal_btn_cancle).performClick();
		assertNull(overlay());
		click(0);
		hotspot = ShadowDialog.getLatestDialog();
		hotspot.findViewById(R.id.dialog_signal_btn_ok).performClick();
		assertFalse(hotspot.isShowing());
		View window = overlay();
		assertNotNull(window);
		TextView text = window.findViewById(R.id.window_wifi_tv_content);
		assertEquals(act.getString(R.string.window_wifi_tv_enhance), text.getText().toString());
		// The OK path adds the overlay without a further toast.
		assertEquals(2, ShadowToast.shownToastCount());

		// Polls up to 200 × 50 ms, about 10 s, for the done image to show, and stops early once it
		// does.
		for (int i = 0; i < 200 && window.findViewById(R.id.window_wifi_img).getVisibility() != View.VISIBLE; i++)
			idleAfter(50);
		assertEquals("電波の強化が完了しました", text.getText().toString());
		assertEquals(View.GONE, window.findViewById(R.id.window_wifi_progress).getVisibility());
		// Then polls up to 100 × 50 ms, about 5 s, for the overlay to remove itself.
		for (int i = 0; i < 100 && overlay() != null; i++)
			idleAfter(50);
		assertNull(overlay());
	}

	private String title(int position) {
		return ((TextView) rows.getChildAt(position).findViewById(R.id.cmm_view_name)).getText().toString();
	}

	private void click(int position) {
		// Clicks the row's history_assist_dv view and idles the looper, so started activities,
		// dialogs and toasts are recorded.
		rows.getChildAt(position).findViewById(R.id.history_assist_dv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks that the next started intent names screen, then builds that activity from the intent
	 * and checks that it didn't finish at once.
	 */
	private void assertOpens(Class<? extends Activity> screen) {
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(screen, next).setup().get();
		assertFalse(opened.isFinishing());
	}

	/**
	 * Searches the views added to the application's WindowManager for one holding the overlay's
	 * content text, and returns null when none is attached.
	 */
	private View overlay() {
		WindowManager wm = (WindowManager) act.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl shadow = Shadow.extract(wm);
		for (View v : shadow.getViews())
			if (v.findViewById(R.id.window_wifi_tv_content) != null)
				return v;
		return null;
	}

	/**
	 * Sleeps the test thread in real time before running queued main-looper tasks, so work that
	 * waits on the clock gets a chance to reach the looper.
	 */
	private static void idleAfter(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
