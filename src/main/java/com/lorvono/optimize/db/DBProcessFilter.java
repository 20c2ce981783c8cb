/*
 * Wraps the read-only process filter database that is copied from the assets, and runs selections
 * against its tb_white table. The static open uses the standard file name. If opening fails, the
 * error is logged rather than thrown, and afterwards query returns null and close does nothing.
 */
package com.lorvono.optimize.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvono.util.Log;

public class DBProcessFilter {

	public static final String DBNAME = "processfilter.db";
	private static final String TBNAME = "tb_white";
	
	private SQLiteDatabase mDB = null;
	
	public int filterLevel = 0;
	
	public boolean open(Context ctx, String name)
	{
		try
		{
			mDB = AssetDBHelper.open(ctx, name);
		}catch(Exception e)
		{
			Log.d(e);
		}
		return mDB == null;
	}
	
	public static DBProcessFilter open(Context ctx)
	{
		DBProcessFilter db = new DBProcessFilter();
		db.open(ctx, DBNAME);
		return db;
	}
	
	public boolean isOpen()
	{
		return mDB != null;
	}
	
	public Cursor query(String selection, String[] args)
	{
		if(mDB != null)
			return mDB.query(TBNAME, null, selection, args, null, null, null);
		// Returns null when the database is not open, so callers must check the cursor for null.
		return null;
	}
	
	public void close()
	{
		if(mDB != null)
			mDB.close();
	}
	
}
