/*
 * Each setter gets a new Editor through editor() and commits one key synchronously, and each
 * getter returns the caller's default when the key is absent; BootReceiver reads its
 * background-clean options through these getters.
 */
package com.lorvono.cmm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

/**
 * Static access to one private preferences file, NAME. The file is opened on every call.
 */
public class Settings
{
	/**
	 * Every method opens this same name in MODE_PRIVATE, so all of them share one file; changing
	 * the name makes values stored under the old one unreachable.
	 */
	public static final String NAME = "cleaner.LocalSettings";

	static public void set(Context ctx, String key, String value)
	{
		editor(ctx).putString(key, value).commit();
	}

	static public void set(Context ctx, String key, int value)
	{
		editor(ctx).putInt(key, value).commit();
	}

	static public void set(Context ctx, String key, long value)
	{
		editor(ctx).putLong(key, value).commit();
	}
	
	static public void set(Context ctx, String key, boolean value)
	{
		editor(ctx).putBoolean(key, value).commit();
	}

	/**
	 * A key stored with a different type makes the SharedPreferences getter throw
	 * ClassCastException rather than return defValue.
	 */
	static public int getInt(Context ctx, String key, int defValue)
	{
		SharedPreferences spf = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return spf.getInt(key, defValue);
	}
	
	static public String getString(Context ctx, String key, String defValue)
	{
		SharedPreferences spf = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return spf.getString(key, defValue);
	}
	
	static public long getLong(Context ctx, String key, long defValue)
	{
		SharedPreferences spf = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return spf.getLong(key, defValue);
	}
	
	static public boolean getBoolean(Context ctx, String key, boolean defValue)
	{
		SharedPreferences spf = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return spf.getBoolean(key, defValue);
	}
	
	/**
	 * Each call returns a new Editor, so a set call writes only its own key.
	 */
	private static Editor editor(Context ctx)
	{
		SharedPreferences spf = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return spf.edit();
	}
	
	/**
	 * The listener fires for changes to any key in this file, including those made through the set
	 * methods.
	 */
	public static void setOnSharedPreferenceChangedListener(Context ctx, OnSharedPreferenceChangeListener l)
	{
		SharedPreferences spf = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		spf.registerOnSharedPreferenceChangeListener(l);
	}
}
