/*
 * Static helpers built on WifiManager and ConnectivityManager: they read and switch the Wi-Fi
 * state, filter and order scanned SSIDs, build or look up network configs, and report the
 * connection and hotspot state. No state is shared between calls; each method takes a WifiManager
 * or fetches one from the Context. Because the system may wrap SSIDs in double quotes, names are
 * compared after those quotes are removed. getScanSSIDBySignal returns null rather than an empty
 * list when there are no scan results.
 */
package com.lorvono.optimize.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WifiHelper
{
	/**
	 * Return codes of getWifiApstate, which also returns a plain 0 for a closed hotspot.
	 */
	public static final int		STATE_WIFI_SUCCESS		= 1;
	public static final int		STATE_WIFI_DISABLE		= -1;
	
	/**
	 * 获取wifi当前的状态,判断Wifi是否打开了
	 * @param ctx
	 * @return
	 */
	public static boolean getWifiState(Context ctx)
	{
		WifiManager wifiManager = ( WifiManager ) ctx.getSystemService( Context.WIFI_SERVICE );
		int state = wifiManager.getWifiState();
		// ENABLING counts as on here, unlike isWifiOpen, which waits for the state to settle.
		if ( state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void openWifi(Context ctx, boolean state)
	{
		WifiManager wifiManager = ( WifiManager ) ctx.getSystemService( Context.WIFI_SERVICE );
		// true asks to turn Wi-Fi on and false asks to turn it off.
		wifiManager.setWifiEnabled( state );
	}

	/**
	 * Returns one config per entry of listScanSSID, in the same order. An SSID with no saved
	 * config is added to the system as a new open network. With no configured list from the
	 * system (null while Wi-Fi is off), the result is empty.
	 */
	public static List<WifiConfiguration> getSortConfig(WifiManager wifiManager, List<String> listScanSSID)
	{
		HashMap<String, WifiConfiguration> map = new HashMap<String, WifiConfiguration>();
		List<WifiConfiguration> net = new ArrayList<WifiConfiguration>();
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if ( list == null )
			return net;
		for ( WifiConfiguration config : list )
		{
			// Saved SSIDs carry quotes, so they are stripped before matching the plain scanned
			// names; if two configs share a name, the later one wins in the map.
			String ssid = config.SSID.replace( "\"", "" );
			if ( listScanSSID.contains( ssid ) )
			{
				map.put( ssid, config );
			}
		}
		// The output follows listScanSSID order: for A, B with only B saved, the result is a new
		// config for A, then B's saved config.
		for ( String ssid : listScanSSID )
		{
			if ( map.get( ssid ) != null )
			{
				net.add( map.get( ssid ) );
			}
			else
			{
				// Side effect: every unsaved SSID is added to the system's configured networks.
				net.add( createNewConfig( wifiManager, ssid ) );
			}
		}
		return net;
	}

	public static WifiConfiguration createNewConfig(WifiManager wifiManager, String ssid)
	{
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		// The system expects the SSID in quotes, and KeyMgmt.NONE makes it an open network.
		config.SSID = "\"" + ssid + "\"";
		config.wepKeys[0] = " ";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE );
		config.wepTxKeyIndex = 0;
		int id = wifiManager.addNetwork(config );
		// addNetwork returns -1 when the system rejects the config, and that value is stored as
		// the networkId.
		config.networkId = id;
		return config;
	}

	public static boolean isCurrentInScanList(WifiManager wifiManager, String ssid)
	{
		List<ScanResult> listScan = wifiManager.getScanResults();
		if ( listScan != null && listScan.size() >= 1 )
		{
			for ( ScanResult scanResult : listScan )
			{
				// Both sides are compared without quotes; ssid must not be null.
				if ( ssid.replace( "\"", "" )
						.equals( scanResult.SSID.replace( "\"", "" ) ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 将当前可用的wifi按信号强度进行排序的SSID
	 */
	public static List<String> getScanSSIDBySignal(WifiManager wifiManager, List<String> listAutoWifi)
	{
		List<ScanResult> listScan = wifiManager.getScanResults();
		if ( listScan != null && listScan.size() >= 1 )
		{
			List<String> listScanSSID = new ArrayList<String>();
			List<String> listAddedSSID = new ArrayList<String>();

			List<SortScanWifi> listSortScanSSID = new ArrayList<SortScanWifi>();
			for ( ScanResult scanResult : listScan )
			{
				// Only names in listAutoWifi are kept, and only the first scan result of each
				// name: with A at -70 and later A at -40, A's level is -70.
				if ( listAutoWifi.contains( scanResult.SSID.replace( "\"", "" ) )
						&& !listAddedSSID.contains( scanResult.SSID.replace( "\"", "" ) ) )
				{
					SortScanWifi sort = new SortScanWifi( scanResult.SSID.replace( "\"", "" ), scanResult.level );
					listSortScanSSID.add( sort );
					listAddedSSID.add( scanResult.SSID.replace( "\"", "" ) );
				}
			}
			// The order comes from SortScanWifi's own comparison, built from each SSID and its
			// level.
			Collections.sort( listSortScanSSID );
			for ( SortScanWifi sortScanWifi : listSortScanSSID )
			{
				listScanSSID.add( sortScanWifi.SSID.replace( "\"", "" ) );
			}
			return listScanSSID;
		}
		return null;
	}

	 /**
     * 判断wifi是否真正连接
     * @param ctx
     * @return
     */
	public static boolean isWifiConnect(Context ctx) {
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService( Context.CONNECTIVITY_SERVICE );
		// A null NetworkInfo counts as not connected.
		NetworkInfo mWifi = connManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
		if ( mWifi != null && mWifi.isConnected() )
		{
			return true;
		}
		return false;
	}
	
	public static String getCurrentWifiSSID(WifiManager wifiManager){
	    	WifiInfo info = wifiManager.getConnectionInfo();
	    	// A null BSSID means there is no association, so the result is null; otherwise it is
	    	// the SSID without quotes.
	    	if ( info != null &&  info.getBSSID() != null && ( !TextUtils.isEmpty( info.getSSID() ) ) )
	    	{
	    		return info.getSSID().replace( "\"", "" );
	    	}
	    	else
	    	{
	    		return null;
	    	}
	}

	public static boolean isWifiOpen(WifiManager wifiManager)
	{
		// The caller's thread blocks, polling every 100 ms while Wi-Fi is ENABLING; an interrupt
		// is swallowed and the loop goes on.
		while ( wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING )
		{ // 循环等待状态改变
			try
			{
				Thread.sleep( 100 );
			}
			catch ( InterruptedException e )
			{
			}
		}
		if ( wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// 获取wifi热点状态：1 热点已开启，0 热点已关闭，-1 没有热点或获取失败
	public static int getWifiApstate(Context context)
    {
        int isApState = STATE_WIFI_DISABLE;
        WifiManager mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        try
        {
            // getWifiApState is looked up by reflection; any exception, such as a missing method,
            // ends in the final -1.
            Method method = mWifiManager.getClass().getMethod("getWifiApState");
            boolean isApEnabled = "true".equals(method.invoke(mWifiManager)
                    .toString());

            int state = (Integer) method.invoke(mWifiManager);

            // 旧版本系统的枚举值要加10
            if (Build.VERSION.SDK_INT <= 10) state += 10;

            // 10 or 11 gives 0, 12 or 13 gives 1, 14 gives -1; any other value falls through to
            // the final return.
            if (state == 10 || state == 11)
            {
                // 10是关闭中 11是已关闭
                return 0;// 表示热点已关闭
            }
            else if (state == 12 || state == 13)
            {
                // 12是打开中 13是已打开
                return isApState = STATE_WIFI_SUCCESS;// 表示热点可用
            }
            else if (state == 14)
            {
                // 表示没有热点 仅wifi可用
                return isApState;
            }
        }
        catch (Exception e)
        {
        }
        // Also reached for state values that none of the branches above list.
        return -1;
    }
	
}
