/*
 * Robolectric tests for SetActivity. They click its switches and pick from its value dialogs, then
 * check three things: the keys saved in the "cleaner.LocalSettings" preferences, the brief text
 * shown under each setting, and the effect on OptimizeService. The service's effects are
 * notification 1, the float ball window and the clean and memory-check alarms. The service is
 * created before the activity so that the monitors it starts can react to the saved changes.
 * Helpers click a view or pick a list row and then idle the main looper so those reactions have
 * run before asserting.
 */
package com.lorvono.optimize.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvono.optimize.service.FloatView;
import com.lorvono.optimize.service.OptimizeService;
import com.lorvono.optimize_oem9.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
	private Application app;
	private SharedPreferences prefs;
	private SetActivity set;
	private ServiceController<OptimizeService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The preferences file the settings screen writes; the tests read the keys the service
		// uses back from it.
		prefs = app.getSharedPreferences("cleaner.LocalSettings", 0);
		// The device reports this app in front, so the float ball's home check has a task to look at.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, SetActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		service = Robolectric.buildService(OptimizeService.class).create();
		// setup() takes the activity through its lifecycle so its views are bound to the saved
		// values.
		set = Robolectric.buildActivity(SetActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The float ball lives in a static field; the service's end takes it down.
		service.destroy();
	}

	@Test
	public void switchesSaveTheKeysTheServiceReadsAndTellTheirMonitors() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(1));
		click(R.id.set_notification);
		assertTrue(prefs.getBoolean("bkgndclean.notification", false));
		assertNotNull(shadowOf(nm).getNotification(1));
		click(R.id.set_notification);
		assertFalse(prefs.getBoolean("bkgndclean.notification", true));
		assertNull(shadowOf(nm).getNotification(1));

		// The float ball shows by default; turning the setting off must remove the ball's window.
		assertEquals(1, floatWindows());
		click(R.id.set_process_float);
		assertFalse(prefs.getBoolean("bkgndclean.process.float", true));
		assertEquals(0, floatWindows());

		click(R.id.set_task_screenoffclean);
		click(R.id.set_audio_tip);
		assertTrue(prefs.getBoolean("bkgndclean.srnf.do", false));
		assertFalse(prefs.getBoolean("bkgndclean.audio.tip", true));
		// A new visit shows what was saved.
		SetActivity again = Robolectric.buildActivity(SetActivity.class).setup().get();
		// The detail view's selected state is what shows a switch as on.
		assertTrue(again.findViewById(R.id.set_task_screenoffclean).findViewById(R.id.setting_view_detail).isSelected());
		assertFalse(again.findViewById(R.id.set_process_float).findViewById(R.id.setting_view_detail).isSelected());
	}

	@Test
	public void valueDialogsSaveWhatTheMonitorsParseAndShowItInTheBrief() {
		click(R.id.set_tasks_reg_cycle);
		// Row 2 of the cycle list stores one hour (3,600,000 ms) and schedules a clean alarm with
		// request code 0 repeating hourly.
		pick(R.id.regular_lv_main, 2);
		assertEquals(60 * 60000L, prefs.getLong("bkgndclean.reg.cycle", 0));
		assertEquals("1時間ごとに自動クリーン", brief(R.id.set_tasks_reg_cycle));
		assertEquals(60 * 60000L, cleanAlarm(0).interval);

		click(R.id.set_timer_clean);
		Dialog timer = ShadowDialog.getLatestDialog();
		((CheckBox) timer.findViewById(R.id.set_timer_switch)).performClick();
		TimePicker picker = timer.findViewById(R.id.set_timerclean_timepicker);
		picker.setCurrentHour(7);
		picker.setCurrentMinute(5);
		timer.findViewById(R.id.set_timer_clean_ok).performClick();
		ShadowLooper.idleMainLooper();
		// The timer is saved as flag-HH:mm, "1-" for on. Its alarm, request code 1, fires at 07:05
		// local time and repeats every 24 hours.
		assertEquals("1-07:05", prefs.getString("bkgndclean.timer.clean", null));
		assertEquals("毎日 07:05 に自動クリーン", brief(R.id.set_timer_clean));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(cleanAlarm(1).triggerAtTime);
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, at.get(Calendar.MINUTE));
		assertEquals(24 * 60 * 60 * 1000L, cleanAlarm(1).interval);

		click(R.id.set_memtomax_clean);
		pick(R.id.lv_memtomax_main, 4);
		// Row 4 stores 8, shown as an 80% usage limit, and the memory check alarm with request
		// code 3 is scheduled.
		assertEquals(8L, prefs.getLong("bkgndclean.memtomax.clean", 0));
		assertEquals("メモリ使用率が80%を超えたら自動クリーン", brief(R.id.set_memtomax_clean));
		assertNotNull(alarm("oem9_broadcast_check_memory", 3));

		click(R.id.set_wifi_close_delay);
		pick(R.id.lv_memtomax_main, 0);
		assertEquals(0L, prefs.getLong("bkgndclean.reg.wifi", 5));
		assertEquals("すぐにオフ", brief(R.id.set_wifi_close_delay));

		// Choosing "off" takes the cycle alarm away again.
		click(R.id.set_tasks_reg_cycle);
		pick(R.id.regular_lv_main, 0);
		// The "off" row stores −60000 and cancels the request-code-0 clean alarm.
		assertEquals(-60000L, prefs.getLong("bkgndclean.reg.cycle", 0));
		assertEquals("オフ", brief(R.id.set_tasks_reg_cycle));
		assertNull(alarm("oem9_broadcast_clean", 0));
	}

	@Test
	public void turningOffTheLastCleanItemBringsTheDialogAndKeepsItOn() {
		// Task is on at start and appears to be the only clean item on. Clicking it shows
		// NoItemSelectDialog, and the item stays on in both preferences and view.
		click(R.id.set_clean_item_task);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof NoItemSelectDialog);
		assertTrue(dialog.isShowing());
		assertTrue(prefs.getBoolean("bkgndclean.item.task", false));
		assertTrue(set.findViewById(R.id.set_clean_item_task).findViewById(R.id.setting_view_detail).isSelected());
		dialog.findViewById(R.id.dialog_no_select_btn_ok).performClick();
		assertFalse(dialog.isShowing());

		// With another item on, the task item may go off.
		click(R.id.set_clean_item_hitstory);
		click(R.id.set_clean_item_task);
		assertTrue(prefs.getBoolean("bkgndclean.item.history", false));
		assertFalse(prefs.getBoolean("bkgndclean.item.task", true));
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
		click(R.id.set_clean_item_hitstory);
		assertTrue(ShadowDialog.getLatestDialog() != dialog);
		assertTrue(prefs.getBoolean("bkgndclean.item.history", false));
	}

	private void click(int id) {
		set.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void pick(int listId, int position) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
		// Builds the row view from the adapter and clicks it as the list would, with position
		// doubling as row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	private String brief(int id) {
		return ((TextView) set.findViewById(id).findViewById(R.id.setting_view_brief)).getText().toString();
	}

	private int floatWindows() {
		// Idles first so that a window removal or addition queued by a click has run before
		// counting.
		ShadowLooper.idleMainLooper();
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		int n = 0;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (v instanceof FloatView)
				n++;
		return n;
	}

	private ShadowAlarmManager.ScheduledAlarm cleanAlarm(int requestCode) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarm("oem9_broadcast_clean", requestCode);
		assertNotNull(alarm);
		// Beyond being present, a clean alarm must carry type extra 3 in its saved Intent.
		assertEquals(3, shadowOf(alarm.operation).getSavedIntent().getIntExtra("type", 0));
		return alarm;
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action, int requestCode) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// An alarm matches only on both the action and the PendingIntent request code, so each
			// clean alarm can be looked up alone; no match gives null.
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())
					&& shadowOf(a.operation).getRequestCode() == requestCode)
				return a;
		}
		return null;
	}
}
