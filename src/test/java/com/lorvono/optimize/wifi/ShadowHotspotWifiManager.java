package com.lorvono.optimize.wifi;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's WifiManager shadow plus the hotspot state a device reports through the hidden
 * getWifiApState() (which WifiHelper.getWifiApstate reads by reflection); the stock shadow has none.
 */
@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
	public static int apState = WifiManager.WIFI_AP_STATE_DISABLED;

	@Implementation
	protected int getWifiApState() {
		return apState;
	}
}
