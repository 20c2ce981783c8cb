/*
 * Pairs a network's original SSID with the alias the user gave it.
 */
package com.lorvono.optimize.wifi;

public class WifiEntry
{
	public String	wifiName; // wifi原来名称
	public String	wifiAlias; // wifi别名
}
