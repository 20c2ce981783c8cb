package com.lorvono.optimize.widget.switches;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

/**
 * Started by ScreenSetting.setLight from outside an activity: a brief window whose brightness
 * makes the new system value take effect at once.
 */
public class DummyBrightnessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 25 to 255, or -1 for automatic, which leaves the brightness to the system.
		int brightness = getIntent().getIntExtra("brightness value", -1);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (brightness < 0) {
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {
			lp.screenBrightness = brightness / 255f;
		}
		getWindow().setAttributes(lp);
		// The window must be shown for a moment for the value to be applied.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 500);
	}
}
