package com.lorvono;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Waits for work the app does on threads of its own and reports on the main thread:
 * idles the main looper and sleeps a little between tries, for at most {@link #LIMIT_MS}.
 */
public final class Idle {
	/** Ten seconds and more for the slowest wait the tests had, with room to spare. */
	static final long LIMIT_MS = 20000;
	static final long PAUSE_MS = 10;

	private Idle() {
	}

	/** Waits until cond holds; fails if it still does not when the time is up. */
	public static void until(BooleanSupplier cond) {
		if (!poll(cond))
			throw new AssertionError("still not so after " + LIMIT_MS + " ms");
	}

	/** Waits until the view's tag is the step (a screen's main button tells its step so). */
	public static void untilTag(View view, int step) {
		poll(() -> Integer.valueOf(step).equals(view.getTag()));
		assertEquals(step, view.getTag());
	}

	/**
	 * Waits until cond holds or the time is up, and says whether it holds; for callers that check
	 * what they need on their own afterwards. Checks first without idling; from then on every check
	 * follows an idle of the main looper.
	 */
	public static boolean poll(BooleanSupplier cond) {
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(LIMIT_MS);
		while (!cond.getAsBoolean()) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean())
				return true;
			if (System.nanoTime() - end > 0)
				return false;
			try {
				Thread.sleep(PAUSE_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
		return true;
	}
}
