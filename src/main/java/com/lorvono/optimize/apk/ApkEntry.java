/*
 * Holds one APK file's path, size, timestamp and display data, plus its install and selection
 * flags.
 */
package com.lorvono.optimize.apk;

import android.graphics.drawable.Drawable;

public class ApkEntry {
	
	public String name; 
	public String path;  
	public long size;  
	public long date; 
	public Drawable icon;
	public boolean isInstalled;
	public String version; 
	public boolean checked;
	
}
