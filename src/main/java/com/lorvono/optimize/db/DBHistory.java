package com.lorvono.optimize.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvono.optimize.history.TBHistory;

/**
 * Holds tb_history in history.db. DBWifi opens the same file at the same version, and only the
 * helper that creates the file runs its onCreate, so this one makes both tables when missing.
 */
public class DBHistory extends SQLiteOpenHelper {

	public DBHistory(Context context) {
		super(context, DBWifi.DB_NAME, null, DBWifi.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The same table as DBWifi.onCreate, which does not run once this helper made the file.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DBWifi.DB_TABLE_WIFI + "("
				+ DBWifi.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ DBWifi.KEY_WIFI_NAME + " varchar, "
				+ DBWifi.KEY_WIFI_ALIAS + " varchar"
				+ ")");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// Runs on every open, so tb_history is also made in a file that DBWifi created.
		if (!db.isReadOnly()) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TBHistory.TB_NAME + TBHistory.TABLE_DEFINE);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
