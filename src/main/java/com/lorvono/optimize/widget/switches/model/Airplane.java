/*
 * Reads and toggles airplane mode through the system setting AIRPLANE_MODE_ON, using the
 * application context from AppContext. enable writes the setting first and then broadcasts
 * ACTION_AIRPLANE_MODE_CHANGED with the new value in the "state" extra, so listeners see a setting
 * that already matches.
 */
package com.lorvono.optimize.widget.switches.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class Airplane extends AppContext {

	public Airplane(Context context) {
		super(context);
	}

	public int getState(int defValue) {
		ContentResolver cr = mCtx.getContentResolver();
		return Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, defValue);
	}

	public void enable(boolean enabled) {
		ContentResolver cr = mCtx.getContentResolver();
		Settings.System.putInt(cr, Settings.System.AIRPLANE_MODE_ON, enabled ? 1 : 0);

		// Post the intent
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", enabled);
		mCtx.sendBroadcast(intent);
	}

	public boolean isEnabled() {
		// Passing -1 as the default means a missing setting reads as off rather than on.
		return getState(-1) == 1;
	}
}
