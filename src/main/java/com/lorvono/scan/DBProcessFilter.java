/*
 * Looks up process names in the read-only SQLite whitelist table tb_white. open or openInternal
 * attaches the database, filter then reports whether a name is listed using case-insensitive
 * matching, and close releases it. If opening failed, seach returns null and filter returns false.
 */
package com.lorvono.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvono.util.Env;
import com.lorvono.util.Log;

public class DBProcessFilter {
	public static final String DBNAME = "processfilter.db";
	private SQLiteDatabase mDB = null;

	public int filterLevel = 0;

	public boolean open(String fileName) {
		try {
			mDB = SQLiteDatabase.openDatabase(fileName, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			Log.d(e);
		}
		if (mDB != null)
			return true;
		else
			return false;

	}

	public boolean openInternal(Context ctx, String fileName) {
		return open(Env.getPrivateFilesPath(ctx) + fileName);
	}

	/**
	 * 在白名单中查询进程
	 * 
	 * @param procName
	 * @return 查询结果，数据库未打开时为 null
	 */
	public Cursor seach(String procName) {
		Cursor cursor = null;
		if (mDB != null)
			cursor = mDB.query("tb_white", null,
					"processname = ? COLLATE NOCASE", new String[] { procName },
					null, null, null);

		return cursor;
	}

	/**
	 * True when at least one row matches. The cursor is closed here, so callers need no cleanup.
	 */
	public boolean filter(String procName) {
		boolean bRet = false;
		Cursor cursor = seach(procName);
		if (cursor == null) {
			bRet = false;
		} else {
			int nCount = cursor.getCount();
			bRet = nCount >= 1;
			cursor.close();
		}
		return bRet;
	}

	public void close() {
		if (mDB != null)
			mDB.close();
	}

	/**
	 * The open result is ignored, so the returned filter may hold no database; it then reports
	 * every name as unlisted.
	 */
	public static DBProcessFilter open(Context ctx) {
		DBProcessFilter pf = new DBProcessFilter();
		pf.openInternal(ctx, DBNAME);
		return pf;
	}

}
