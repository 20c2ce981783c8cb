/*
 * Reports GPS state and opens the location settings screen; it does not switch GPS itself. State
 * comes from the secure setting that lists the allowed location providers.
 */
package com.lorvono.optimize.widget.switches.model;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class Gps extends AppContext {

	LocationManager mLocationManager = (LocationManager) mCtx
			.getSystemService(Context.LOCATION_SERVICE);
	public static final String GPS_ENABLED_CHANGE_ACTION = "android.location.PROVIDERS_CHANGED";
	public Gps(Context context) {
		super(context);
	}

	public boolean isEnabled() {
		String gpsStr = android.provider.Settings.Secure
				.getString(mCtx.getContentResolver(),
						android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// A null setting counts as off; otherwise any provider string containing "gps" counts as
		// on.
		return gpsStr == null ? false : gpsStr.contains("gps");
	}

	public boolean isAvailable() {
		return true;
	}
	
	public void showSettings() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// mCtx is the application context, not an Activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mCtx.startActivity(intent);
	}
}
