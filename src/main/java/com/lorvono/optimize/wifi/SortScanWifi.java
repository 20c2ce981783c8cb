/*
 * Pairs an SSID with a signal level and orders by level descending, so -40 sorts before -70 and
 * the strongest network comes first.
 */
package com.lorvono.optimize.wifi;

public class SortScanWifi implements Comparable<SortScanWifi> {
	String SSID;
	int level;
	
	public SortScanWifi(String SSID, int level) {
		super();
		this.SSID = SSID;
		this.level = level;
	}
	
	@Override
	public int compareTo(SortScanWifi another) { 
		return (level < another.level ) ? 1 : (level > another.level  ? -1 : 0);
	}
}
