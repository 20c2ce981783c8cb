/*
 * Wraps the system WifiManager and ConnectivityManager, both reached through the mCtx inherited
 * from AppContext, to answer state questions and to switch Wi-Fi on or off. getSignalState chains
 * isWifiOpen, getCurrentWifiSSID, isWifiConnect and checkSignal in that order and returns the code
 * of the first test that passes. isWifiOpen blocks its caller while the radio is still enabling,
 * so every method that calls it can stall the thread it runs on.
 */
package com.lorvono.optimize.widget.switches.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public class Wifi extends AppContext {
	public Wifi(final Context ctx){
		super(ctx);
	}
	
	/**
	 * This initializer runs after super(ctx) returns, so it sees whatever mCtx the base
	 * constructor set.
	 */
	WifiManager mWifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);

	public boolean isWifiOpen(){
		// Polls every 100 ms until the state leaves ENABLING, so the answer reflects a settled
		// state; an interrupt only cuts one sleep short and polling carries on.
		while(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}	
		
		return mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	
	public String getCurrentWifiSSID(){
		WifiInfo info = mWifiManager.getConnectionInfo();
		// A null BSSID means no access point is associated. The SSID comes back wrapped in double
		// quotes, which are stripped, so "Home" becomes Home.
		if(info != null && info.getBSSID() != null && !TextUtils.isEmpty(info.getSSID())){
			return info.getSSID().replace("\"", "");
		}
		return null;
	}

	public boolean isWifiConnect(){
        ConnectivityManager connManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(mWifi != null && mWifi.isConnected()) {
        	return true;
        }
        return false;
	}
	
	public boolean checkSignal(int signalBoundary){
		List<ScanResult> listScan = mWifiManager.getScanResults();
		
		// A null or empty scan list means nothing is in range.
		if(listScan == null || listScan.size() < 1){
			return false;
		}
		
		for(ScanResult result : listScan){
			// Levels are bucketed into 0..9. A network counts only if its bucket is strictly above
			// signalBoundary, so a boundary of 9 or more never matches.
			if(WifiManager.calculateSignalLevel(result.level, 10) > signalBoundary){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 1: wifi not open, 2: connected, 3: a network above the signal boundary is in range, 4: none of these
	 */
	public int getSignalState(int signalBoundary){
		// The while(true) loop with a break after each test runs once: the first test that passes
		// fixes the state. Being connected needs both a readable SSID and ConnectivityManager
		// reporting Wi-Fi as connected.
		int state;
		while(true){
			if(!isWifiOpen()){
				state = 1;
				break;
			}
		
			String currentSSID = getCurrentWifiSSID();
			if(currentSSID != null && isWifiConnect()){
				state = 2;
				break;
			}
			
			if(checkSignal(signalBoundary)){
				state = 3;
				break;
			}
			
			state = 4;
			break;
		
		}
		
		return state;
	}
	
    
    public int getWifiState(){
    	return mWifiManager.getWifiState();
    }
    
	/**
	 * True only for the two transitional states.
	 */
	public boolean isOperating(){
		switch (mWifiManager.getWifiState()) {
        case WifiManager.WIFI_STATE_DISABLING:
        case WifiManager.WIFI_STATE_ENABLING:
        	return true;
        default:
        	return false;
		}
    }
    
    /**
     * Counts ENABLING as enabled and returns at once, whereas isWifiOpen waits for enabling to
     * finish.
     */
    public boolean isEnabled(){
    	switch (mWifiManager.getWifiState()) {
        case WifiManager.WIFI_STATE_ENABLED:
        case WifiManager.WIFI_STATE_ENABLING:
        	return true;
        default:
        	return false;
    	}
    }

    public void enable(boolean enabled){
    	mWifiManager.setWifiEnabled(enabled);
    }
    
    public WifiManager getWifiMananger(){
    	return mWifiManager;
    }
    
    public WifiInfo getConnectionInfo(){
    	return mWifiManager.getConnectionInfo();
    }
}
