/*
 * Content provider for the history table tb_history, which lives in DBHistory. Two URI shapes are
 * registered: the history directory and a single row addressed by a numeric id. query serves only
 * the directory, passing projection, selection and sort order to an SQLiteQueryBuilder. insert
 * also accepts only the directory and returns the URI of the new row, while update accepts both
 * shapes. Every insert and update posts a change notification so that open cursors can reload.
 * delete removes nothing and returns 0, and getType returns null.
 */
package com.lorvono.optimize.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lorvono.optimize.history.TBHistory;

public class OptimizeProvider extends ContentProvider {

	public static final String AUTHOR = "com.lorvono.optimize_oem9";

	private static final int CODE_HISTORY_TIME_DIR = 3;
	private static final int CODE_HISTORY_TIME_ITEMS = 4;
	
	private final static UriMatcher MATCHER = new UriMatcher (UriMatcher.NO_MATCH);
	
	static {
		MATCHER.addURI(AUTHOR, "history", CODE_HISTORY_TIME_DIR);
		MATCHER.addURI(AUTHOR, "history/#", CODE_HISTORY_TIME_ITEMS);
	}
	
	DBHistory mdbHistory; 

	@Override
	public boolean onCreate() {
		mdbHistory = new DBHistory(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int code = MATCHER.match(uri);
		String tableName = null;
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		Uri notifyUri;
		switch(code)
		{
		case CODE_HISTORY_TIME_DIR:
			tableName = "tb_history";
			sqb.setTables(tableName);
			SQLiteDatabase sdb = mdbHistory.getReadableDatabase();
			Cursor cursor = sqb.query(sdb, projection, selection, selectionArgs, null, null, sortOrder);
			if(cursor != null)
			{
				notifyUri = uri;
				// The cursor watches this URI and its descendants, so changes posted on a row URI
				// also reach cursors opened on the history directory.
				cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
			}
			return cursor;
		default:throw new IllegalArgumentException("Unknow uri:" + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = MATCHER.match(uri);
		String tableName;
		Uri itemsUri;
		long id;
		ContentValues cv;
		switch(code)
		{
		case CODE_HISTORY_TIME_DIR:
			tableName = "tb_history";
			itemsUri = TBHistory.CONTENT_URI;
			// The insert works on a copy of the caller's values.
			cv = new ContentValues(values);
			SQLiteDatabase sdb = mdbHistory.getWritableDatabase();
			id = sdb.insert(tableName, null, cv);
			// SQLiteDatabase.insert returns -1 on failure; that case becomes an SQLException here
			// instead of producing a bad row URI.
			if(id < 0)
				throw new SQLException("Failed to insert row into " + uri);
			// For example, a new row id of 12 gives TBHistory.CONTENT_URI with /12 appended, and
			// observers of that row URI are notified.
			uri = ContentUris.withAppendedId(itemsUri, id);
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		default:throw new IllegalArgumentException("Unknow uri:" + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int nMatched = MATCHER.match(uri);
		String tableName;
		SQLiteDatabase sdb = mdbHistory.getWritableDatabase();
		int nCount = 0;
		switch (nMatched)
		{
		case CODE_HISTORY_TIME_DIR:
			tableName = "tb_history";
			nCount = sdb.update(tableName, values, where, whereArgs);
			break;
		case CODE_HISTORY_TIME_ITEMS:
			tableName = "tb_history";
			// For history/7 the path segments are history and 7, so the id is 7. The # pattern
			// admits only digits, and the caller's where clause is replaced by a match on that id.
			String rowID = uri.getPathSegments().get(1);
			long id = Long.parseLong(rowID);
			nCount = sdb.update(tableName, values, "_id=" + id, null);
            break;
		default:throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}
		// Observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
        return nCount;
	}
	
	/**
	 * Public so that other classes can build URIs under this provider's authority.
	 */
	public static String buildContentUri(String path)
	{
		StringBuffer buffer = new StringBuffer("content://");
		buffer.append(AUTHOR).append("/").append(path);
		return buffer.toString();
	}
	

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
}
