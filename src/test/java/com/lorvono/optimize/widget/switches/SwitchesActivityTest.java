/*
 * Robolectric tests for the quick-switch panel. setUp puts each device setting into a known state
 * and only then opens the panel, so the first icons are predictable: Wi-Fi and Bluetooth off, sync
 * on, manual brightness 100, 30 s timeout, rotation off, haptics on, normal ringer at full ring
 * volume. Each tap checks two things: the icon, by the drawable resource it was loaded from, and
 * the setting it changed. tap polls until the icon changes because the panel applies changes away
 * from the main thread. The last test checks the rows that open system screens and the app.
 */
package com.lorvono.optimize.widget.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.lorvono.Idle;
import com.lorvono.optimize.MainActivity;
import com.lorvono.optimize_oem9.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchesActivityTest {
	private Application app;
	private ContentResolver cr;
	private SwitchesActivity panel;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		BluetoothAdapter.getDefaultAdapter().disable();
		ContentResolver.setMasterSyncAutomatically(true);
		// Manual mode at 100 of 255 gives the lowest brightness icon; auto mode would show the
		// auto icon instead.
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
		// 30000 ms shows the 30 s icon; one tap moves it to 60000 ms.
		Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
		Settings.System.putInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Full ring volume is the starting point of the volume cycle checked in the second test.
		audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
		// Opened last so the panel reads the settings above when it first draws.
		panel = Robolectric.buildActivity(SwitchesActivity.class).setup().get();
	}

	@Test
	public void panelShowsAndTogglesTheDeviceSwitches() {
		assertIcon(R.id.img_wifi, R.drawable.ic_appwidget_settings_wifi_off);
		tap(R.id.btn_wifi, R.id.img_wifi, R.drawable.ic_appwidget_settings_wifi_on);
		assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

		assertIcon(R.id.img_bluetooth, R.drawable.ic_appwidget_settings_bluetooth_off);
		tap(R.id.btn_bluetooth, R.id.img_bluetooth, R.drawable.ic_appwidget_settings_bluetooth_on);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// Sync starts on, so the tap must turn it off.
		assertIcon(R.id.img_sync, R.drawable.ic_appwidget_settings_sync_on);
		tap(R.id.btn_sync, R.id.img_sync, R.drawable.ic_appwidget_settings_sync_off);
		assertFalse(ContentResolver.getMasterSyncAutomatically());

		assertIcon(R.id.img_rotate, R.drawable.ic_appwidget_settings_rorate_off);
		tap(R.id.btn_rotate, R.id.img_rotate, R.drawable.ic_appwidget_settings_rorate_on);
		assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, -1));

		assertIcon(R.id.img_haptic, R.drawable.ic_appwidget_settings_haptic_on);
		tap(R.id.btn_haptic, R.id.img_haptic, R.drawable.ic_appwidget_settings_haptic_off);
		assertEquals(0, Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, -1));

		assertIcon(R.id.img_timeout, R.drawable.ic_appwidget_settings_timeout_30s);
		tap(R.id.btn_timeout, R.id.img_timeout, R.drawable.ic_appwidget_settings_timeout_1m);
		assertEquals(60000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, -1));
	}

	@Test
	public void brightnessAndVolumeStepThroughTheirLevels() {
		// Brightness cycles 20 → 50 → 100 → auto → 10; the stored 127 and 25 are about 50% and 10%
		// of 255, with the fraction dropped.
		assertIcon(R.id.img_light, R.drawable.ic_appwidget_settings_screen_light_20);
		tap(R.id.btn_light, R.id.img_light, R.drawable.ic_appwidget_settings_screen_light_50);
		assertEquals(127, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
		// The panel also sets its own window brightness, as a 0–1 fraction of 255.
		assertEquals(127 / 255f, panel.getWindow().getAttributes().screenBrightness, 0.001f);
		tap(R.id.btn_light, R.id.img_light, R.drawable.ic_appwidget_settings_screen_light_100);
		tap(R.id.btn_light, R.id.img_light, R.drawable.ic_appwidget_settings_screen_light_auto);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		// A negative window brightness means the window follows the system brightness again, as it
		// should in auto mode.
		assertTrue(panel.getWindow().getAttributes().screenBrightness < 0);
		tap(R.id.btn_light, R.id.img_light, R.drawable.ic_appwidget_settings_screen_light_10);
		assertEquals(25, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume cycles from full to vibrate, then silent, then the 30 icon with the normal ringer
		// and ring volume at 25% of the maximum.
		assertIcon(R.id.img_volume, R.drawable.ic_appwidget_settings_volume_100);
		tap(R.id.btn_volume, R.id.img_volume, R.drawable.ic_appwidget_settings_vibrate_on);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		tap(R.id.btn_volume, R.id.img_volume, R.drawable.ic_appwidget_settings_volume_0);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		tap(R.id.btn_volume, R.id.img_volume, R.drawable.ic_appwidget_settings_volume_30);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// Integer arithmetic: for a maximum of 7, 25 * 7 / 100 = 1.
		assertEquals(25 * audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 100, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void settingsRowsOpenTheSystemScreensAndTheAppRowOpensTheApp() {
		// Only the intent's action is checked for the system screens.
		panel.findViewById(R.id.btn_gps).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(panel).getNextStartedActivity().getAction());
		panel.findViewById(R.id.btn_airplane).performClick();
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(panel).getNextStartedActivity().getAction());
		// The launch row opens MainActivity and closes the panel.
		panel.findViewById(R.id.btn_lauch).performClick();
		Intent next = shadowOf(panel).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(panel.isFinishing());
	}

	private void tap(int button, int image, int expected) {
		panel.findViewById(button).performClick();
		// The panel changes settings on a background task and redraws the icon when it is back.
		Idle.poll(() -> iconOf(image) == expected);
		// Repeats the check so that a poll that timed out still fails with readable names.
		assertIcon(image, expected);
	}

	private void assertIcon(int image, int expected) {
		// Compares resource entry names rather than ids, so a failure shows which icons differ.
		assertEquals(app.getResources().getResourceEntryName(expected), app.getResources().getResourceEntryName(iconOf(image)));
	}

	private int iconOf(int image) {
		// The drawable's shadow keeps the resource id it was loaded from; the comparison needs
		// this because drawables cannot be compared by content.
		return shadowOf(((ImageView) panel.findViewById(image)).getDrawable()).getCreatedFromResId();
	}
}
