/*
 * Wraps one SharedPreferences file, chosen at construction, with typed setters that commit each
 * value at once and typed getters that fall back to a caller default; callers can also take a raw
 * Editor or register change listeners on the same file.
 */
package com.lorvono.cmm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

public class CSettings {
	public SharedPreferences spf = null;
	
	/**
	 * A null name selects the app's default preferences file and ignores mode; otherwise the named
	 * file is opened with the given mode.
	 */
	protected CSettings(Context ctx, String strPrefName, int mode) {
		if(strPrefName == null) {
			spf = PreferenceManager.getDefaultSharedPreferences(ctx);
		} else {
			spf = ctx.getSharedPreferences(strPrefName, mode);
		}
	}

	/**
	 * commit() writes synchronously on the calling thread; its success result is discarded.
	 */
	public void set(String key, String value) {
		spf.edit().putString(key, value).commit();
	}

	public void set(String key, int value) {
		spf.edit().putInt(key, value).commit();
	}
	
	public void set(String key, long value) {
		spf.edit().putLong(key, value).commit();
	}
	
	public void set(String key, boolean value) {
		spf.edit().putBoolean(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return spf.getInt(key, defValue);
	}
	
	public String getString(String key, String defValue) {
		return spf.getString(key, defValue);
	}
	
	public long getLong(String key, long defValue) {
		return spf.getLong(key, defValue);
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		return spf.getBoolean(key, defValue);
	}
	
	/**
	 * Returns a fresh Editor whose changes persist only after the caller commits or applies it.
	 */
	public Editor editor() {
		return spf.edit();
	}
	
	public void registerOnSpfChangedListener(OnSharedPreferenceChangeListener l) {
		spf.registerOnSharedPreferenceChangeListener(l);
	}

	public void unregisterOnSpfChangedListener(
			OnSharedPreferenceChangeListener l) {
		spf.unregisterOnSharedPreferenceChangeListener(l);
	}
}
