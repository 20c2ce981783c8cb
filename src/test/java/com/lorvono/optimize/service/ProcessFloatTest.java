/*
 * Robolectric tests for the float ball that OptimizeService adds to the WindowManager. Touch
 * sequences are sent to the ball to move it, and a drop on the launch pad sends a float-type clean
 * request. The tests then check the ball's used-memory text, where it snaps and whether it shows
 * away from home. Each test starts the service with the launcher in front and a quarter of memory
 * free, so the ball reads 75% until a test changes free memory. The ball is found by scanning the
 * shadow WindowManager's views, and the test expects none while the rocket is in flight.
 */
package com.lorvono.optimize.service;

import static com.lorvono.optimize.service.Device.broadcast;
import static com.lorvono.optimize.service.Device.freeMemory;
import static com.lorvono.optimize.service.Device.waitForClean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize.MemoryHelper;
import com.lorvono.optimize_oem9.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProcessFloatTest {
	final Application app = Device.app();
	final WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
	final DisplayMetrics screen = app.getResources().getDisplayMetrics();
	long total;
	ServiceController<OptimizeService> service;

	/** Home screen in front, a quarter of the memory free, the rocket sound playable. */
	@Before
	public void startServiceOnHomeScreen() {
		Device.onHomeScreen();
		total = MemoryHelper.getTotalMemory(app);
		freeMemory(total / 4);
		// Every data source reports a 1500 ms duration, so the media player can prepare the rocket
		// sound.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		service = Robolectric.buildService(OptimizeService.class).create();
		ShadowLooper.idleMainLooper();
	}

	@After
	public void stopService() {
		service.destroy();
	}

	@Test
	public void ballShowsUsedMemoryAndRocketOnThePadCleansAndToastsTheResult() throws Exception {
		// A quarter free leaves three quarters used, shown as 75%.
		assertEquals("75%", ((TextView) ball().findViewById(R.id.percent)).getText().toString());
		// A process with 0 KB PSS, so the kill frees nothing through the shadow; the freed amount
		// is set by hand below.
		Device.runningApp("com.example.game", 0);

		Intent clean = launchRocket();
		assertEquals(100, shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(Command.CLEAN_TYPE_FLOAT, clean.getIntExtra(Command.CLEAN_TYPE, 0));
		// Free memory rises by exactly 100,000,000 bytes against the quarter free before, which
		// the toast shows as 100 MB across the one app killed.
		freeMemory(total / 4 + 100000000L);
		// The clean request the rocket produced is delivered back to the service as its second
		// start command.
		service.withIntent(clean).startCommand(0, 2);
		waitForClean();

		assertEquals("com.example.game", Device.activities().getBackgroundPackage());
		assertEquals("メモリ：100 MB を解放（1 個）", toastText());
		assertNotNull(ball());
	}

	@Test
	public void rocketResultStillReachesTheBallWhenMemoryCheckAsksForACleanMeanwhile() throws Exception {
		List<Runnable> scans = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, so the rocket's scan stays pending while
		// the memory check fires.
		ShadowPausedAsyncTask.overrideExecutor(scans::add);
		// 5 means 50%, below the 75% in use, so the memory check sends its own background clean
		// request while the rocket clean waits.
		Settings.set(app, "bkgndclean.memtomax.clean", 5L);
		broadcast("oem9_broadcast_memory_limit_clean");

		service.withIntent(launchRocket()).startCommand(0, 2);
		ShadowLooper.idleMainLooper();
		Device.fire(Device.alarms("oem9_broadcast_check_memory").get(0));
		assertEquals(1, Device.backgroundCleanRequests());
		// Running the held scans lets both cleans finish. The toast then shows the nothing-freed
		// text, and the ball must still come back.
		for (Runnable r : scans) r.run();
		ShadowLooper.idleMainLooper();

		assertEquals("すでに最適化されています。", toastText());
		assertNotNull(ball());
	}

	@Test
	public void ballDroppedOffThePadSnapsToTheNearerEdgeKeepsItsPlaceAndShowsOnlyAtHome() {
		// A drop 30 px from the right edge snaps the ball to x = widthPixels; a drop at x = 40
		// snaps it to x = 0.
		drag(ball(), screen.widthPixels - 30, 100);
		assertEquals(screen.widthPixels, params(ball()).x);
		drag(ball(), 40, 120);
		int y = params(ball()).y;
		assertEquals(0, params(ball()).x);
		// The y at which the ball rests is saved under "height" in the "float_location"
		// preferences.
		assertEquals(y, app.getSharedPreferences("float_location", 0).getInt("height", -1));

		service.destroy();
		assertNull(ball());
		// A new service instance places the ball at the saved edge and height.
		service = Robolectric.buildService(OptimizeService.class).create();
		ShadowLooper.idleMainLooper();
		assertEquals(0, params(ball()).x);
		assertEquals(y, params(ball()).y);

		Device.inFront("com.example.game");
		// Delayed main-looper work up to three seconds is run after each change of the front app
		// before the ball's visibility is checked.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.GONE, ball().getVisibility());
		Device.onHomeScreen();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, ball().getVisibility());
	}

	@Test
	public void ballKeepsShowingUsedMemoryAfterTheSystemCancelsADrag() {
		long t = SystemClock.uptimeMillis();
		ball().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 28, 28, 0));
		// The cancel ends the drag gesture. The ball must then go back to refreshing its
		// used-memory text, here after 11 seconds of looper time with half of memory free.
		ball().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 28, 28, 0));
		freeMemory(total / 2);
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals("50%", ((TextView) ball().findViewById(R.id.percent)).getText().toString());
	}

	/** Drags the ball onto the launch pad and lets the rocket fly; returns the clean request it sends. */
	private Intent launchRocket() {
		// The drop point is the horizontal middle, 10 px above the bottom edge. The ball must
		// leave the window at once, and the clean request is sent after the rocket's three
		// seconds.
		drag(ball(), screen.widthPixels / 2, screen.heightPixels - 10);
		assertNull(ball());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return shadowOf(app).getNextStartedService();
	}

	private void drag(FloatView ball, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		// Down at (28, 28), then a move and a lift at the target, 100 ms apart. The main looper is
		// idled so anything posted by the gesture runs.
		ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 28, 28, 0));
		ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, toY, 0));
		ShadowLooper.idleMainLooper();
	}

	private FloatView ball() {
		// Returns the first FloatView among the views added to the WindowManager, or null when
		// none is attached.
		for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews())
			if (v instanceof FloatView) return (FloatView) v;
		return null;
	}

	private static WindowManager.LayoutParams params(View v) {
		return (WindowManager.LayoutParams) v.getLayoutParams();
	}

	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
	}
}
