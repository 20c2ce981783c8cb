/*
 * Stores Wi-Fi entries, each a network name with an alias, in the tb_wifi table of a local history
 * database managed by SQLiteOpenHelper. The public constructor opens the database once, either
 * writable or readable, and keeps it in db. Every read and write uses db until close releases it
 * and sets it to null, so all other calls need an open helper, and writes need the writable mode.
 * Update and delete find rows by network name. Inserts do not check for duplicates, so the same
 * name can end up stored more than once.
 */
package com.lorvono.optimize.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvono.optimize.wifi.WifiEntry;

import java.util.ArrayList;
import java.util.List;

public class DBWifi extends SQLiteOpenHelper {

	protected static final String DB_NAME = "history.db";
	protected static final int DB_VERSION = 1;
	protected static final String DB_TABLE_WIFI = "tb_wifi";
	
	protected static final String KEY_ID = "_id";
	protected static final String KEY_WIFI_NAME = "wifi_name";
	protected static final String KEY_WIFI_ALIAS = "wifi_alias";
	protected Context ctx;
	protected SQLiteDatabase db = null;
	
	private DBWifi(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		db = getWritableDatabase();
	}

	public DBWifi(Context context, boolean bWriteable) {
		super(context, DB_NAME, null, DB_VERSION);
		ctx = context;
		// Getting the database here runs onCreate or onUpgrade as needed, so the table exists
		// before any method below uses db.
		if(bWriteable)
			db = getWritableDatabase();
		else
			db = getReadableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		String sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_WIFI + "(" 
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ KEY_WIFI_NAME + " varchar, "
				+ KEY_WIFI_ALIAS + " varchar"
				+ ")";
		database.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Any change of version drops the table before re-creating it, so every stored entry is
		// lost on upgrade.
		database.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_WIFI);
		onCreate(database);
	}
	
	@Override
	public void close()
	{
		super.close();
		if (db != null) {
			db.close();
			// Clearing the field marks this helper as closed.
			db = null;
		}
	}
	
	public void cleanData()
	{
		// AUTOINCREMENT ids start at 1, so this condition matches and deletes every row.
		db.delete(DB_TABLE_WIFI, KEY_ID + "> 0", null);
	}

	public List<WifiEntry> getWifiList()
	{
		List<WifiEntry> list = new ArrayList<WifiEntry>();
		// Reads all rows in table order with every column; a null column in a row gives a null
		// field in its entry.
		Cursor cursor = db.query(DB_TABLE_WIFI, null, null, null, null, null, null);
		if(cursor!=null)
		{
			int wifiNameIndex = cursor.getColumnIndexOrThrow(KEY_WIFI_NAME);
			int wifiAliasIndex = cursor.getColumnIndexOrThrow(KEY_WIFI_ALIAS);
			while(cursor.moveToNext())
			{
				WifiEntry wifiEntry = new WifiEntry();
				String wifiName = cursor.getString(wifiNameIndex);
				String wifiAlias = cursor.getString(wifiAliasIndex);
				wifiEntry.wifiAlias = wifiAlias;
				wifiEntry.wifiName = wifiName;
				list.add(wifiEntry);
			}
			cursor.close();
		}
		return list;
	}
	
	public List<String> getWifiNameList()
	{
		List<String> list = new ArrayList<String>();
		Cursor cursor = db.query(DB_TABLE_WIFI, null, null, null, null, null, null);
		if(cursor!=null)
		{
			int wifiNameIndex = cursor.getColumnIndexOrThrow(KEY_WIFI_NAME);
			while(cursor.moveToNext())
			{
				String wifiName = cursor.getString(wifiNameIndex);
				list.add(wifiName);
			}
			cursor.close();
		}
		return list;
	}
	
	public void putWifiList(List<WifiEntry> list)
	{
		int size = list.size();
		// Each entry is inserted as a separate statement, with no shared transaction, so a failure
		// part-way leaves the earlier entries stored.
		for(int i=0;i<size;i++)
		{
			WifiEntry wifiEntry = list.get(i);
			putWifiEntry(wifiEntry);
		}
	}
	
	public void putWifiEntry(WifiEntry wifiEntry)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_WIFI_NAME, wifiEntry.wifiName);
		values.put(KEY_WIFI_ALIAS, wifiEntry.wifiAlias);
		db.insert(DB_TABLE_WIFI, null, values);
	}
	
	public void updateWifiEntry(WifiEntry wifiEntry)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_WIFI_NAME, wifiEntry.wifiName);
		values.put(KEY_WIFI_ALIAS, wifiEntry.wifiAlias);
		// Matches rows by name and rewrites only the alias; every row with that name gets the new
		// alias.
		db.update(DB_TABLE_WIFI, values, KEY_WIFI_NAME+"=?", new String[]{wifiEntry.wifiName});
	}

	public void deleteWifi(WifiEntry wifiEntry)
	{
		// Deletes every row that has this entry's name, whatever its alias.
		db.delete(DB_TABLE_WIFI, KEY_WIFI_NAME+"=?", new String[]{wifiEntry.wifiName});
	}
	
	/**
	 * return true means exist, return false means not exist
	 */
	public boolean checkWifiAliasExist(String alias, String ssid)
	{
		// Only the last row with this alias counts. The result is false when that row's name
		// equals ssid or is empty, and true otherwise; with no matching row oldSsid stays empty,
		// so the result is false. Example: if alias Home is stored for netA, the call (Home, netB)
		// gives true and (Home, netA) gives false.
		Cursor cursor = db.query(DB_TABLE_WIFI, null, KEY_WIFI_ALIAS + "=?", new String[]{alias}, null, null, null);
		if(cursor!=null)
		{
			String oldSsid = "";
			int wifiNameIndex = cursor.getColumnIndexOrThrow(KEY_WIFI_NAME);
			while(cursor.moveToNext())
			{
				oldSsid = cursor.getString(wifiNameIndex);
			}
			cursor.close();
			if(oldSsid.equals(ssid))
				return false;
			if(oldSsid.equals(""))
				return false;
			return true;
		}
		return false;
	}
}
