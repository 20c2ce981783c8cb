package com.lorvono.util;

import android.content.Context;
import android.content.Intent;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize.widget.WidgetActivity;
import com.lorvono.optimize_oem9.R;

public class ShortcutHelper {

	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String KEY_SHORTCUT_CREATED = "shortcut_created";

	/**
	 * Asks the launcher once for a home-screen shortcut to the one-tap clean. Only sends a broadcast
	 * and writes a preference, so it may run off the UI thread.
	 */
	public static void createShortcut(Context ctx) {
		if (Settings.getBoolean(ctx, KEY_SHORTCUT_CREATED, false)) {
			return;
		}
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, ctx.getString(R.string.widget_title));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(ctx, WidgetActivity.class));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(ctx, R.drawable.widget_icon));
		ctx.sendBroadcast(shortcut);
		Settings.set(ctx, KEY_SHORTCUT_CREATED, true);
	}
}
