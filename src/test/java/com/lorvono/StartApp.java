package com.lorvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvono.stubs.phone.PhoneDataProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: opens an activity (the launcher one by default) as Android would,
 * follows the activities it starts, then prints the texts of the screen in front and writes its PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("start.activity", "com.lorvono.optimize.MainActivity");
		Intent intent = new Intent().setClassName("com.lorvono.optimize_oem9", name);
		// The phone's SMS, call-log and contacts providers (empty), and a mounted SD card in
		// target/sdcard, where a try may put files for the big-file and APK managers.
		for (String authority : new String[] { "mms-sms", "sms", "mms", "call_log", "com.android.contacts" }) {
			Robolectric.buildContentProvider(PhoneDataProvider.class).create(authority);
		}
		File sdcard = new File("target/sdcard").getAbsoluteFile();
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity front = null;
		for (int i = 0; i < 5 && intent != null; i++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// As Android does, an activity that finishes in onCreate goes straight to onDestroy.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
			front = controller.get();
			if (front.isFinishing()) {
				controller.destroy();
			} else {
				controller.start().postCreate(null).resume().visible();
			}
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			intent = shadowOf(front).getNextStartedActivity();
			if (intent != null && intent.getComponent() == null) {
				System.out.println("started outside the app: " + intent);
				intent = null;
			}
		}
		System.out.println("== screen in front: " + front.getClass().getName());
		View root = front.getWindow().getDecorView();
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog:");
			root = dialog.getWindow().getDecorView();
			printTexts(root);
		}
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
