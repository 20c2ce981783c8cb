/*
 * Drives the launch path with Robolectric when no serial is stored. MainActivity forwards to
 * SnInputActivity, finishes, and starts no service. The serial screen then gets a typed serial and
 * a blank one through its add button, and each attempt must end in a toast with the input still
 * shown.
 */
package com.lorvono.optimize.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lorvono.Idle;
import com.lorvono.optimize.MainActivity;
import com.lorvono.optimize_oem9.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

	@Test
	public void launcherWithoutActivationShowsSerialScreenAndRefusesSerials() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SnInputActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		Application app = RuntimeEnvironment.getApplication();
		// getNextStartedService returns null when nothing was started, so no service runs before
		// activation.
		assertEquals(null, shadowOf(app).getNextStartedService());

		SnInputActivity input = Robolectric.buildActivity(SnInputActivity.class, next).setup().get();
		EditText edt = input.findViewById(R.id.sn_input_edt);
		edt.setText("ABCD-1234");
		checkAndWait(input);
		assertEquals("認証に失敗しました。ネットワーク接続状態をご確認ください。", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, edt.getVisibility());
		assertEquals(null, shadowOf(input).getNextStartedActivity());
		// A failed check leaves the stored serial at the no-serial marker rather than the typed
		// text.
		assertEquals(Auth.STR_NO_SERIAL, Auth.getAuthSn(input));

		// Two spaces count as no input, so the toast is the prompt to enter a serial, not the
		// failure message.
		edt.setText("  ");
		checkAndWait(input);
		assertEquals("シリアル番号を入力してください。", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, edt.getVisibility());
	}

	private static void checkAndWait(SnInputActivity input) {
		// The toast count is read before the click so the poll waits for a new toast, since the
		// check can finish after performClick returns.
		int toasts = ShadowToast.shownToastCount();
		input.findViewById(R.id.sn_input_btn_op_add).performClick();
		Idle.poll(() -> ShadowToast.shownToastCount() != toasts);
	}
}
