/*
 * Toggles and reports the device-wide automatic sync flag through static ContentResolver calls;
 * the stored context plays no part in either call.
 */
package com.lorvono.optimize.widget.switches.model;

import android.content.ContentResolver;
import android.content.Context;

public class AutoSync extends AppContext{
	public final static String SYNC_CONN_STATUS_CHANGED = "com.android.sync.SYNC_CONN_STATUS_CHANGED";
	
	public AutoSync(Context context) {
		super(context);
	}

	public void enable(boolean enabled) {
		ContentResolver.setMasterSyncAutomatically(enabled);
	}

	public boolean isEnabled() {
		return ContentResolver.getMasterSyncAutomatically();
	}

}
