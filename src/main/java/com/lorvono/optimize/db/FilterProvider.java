/*
 * Content provider that gives read-only access to the process filter database. It matches only the
 * process path under its own authority and passes the caller's selection and arguments directly to
 * DBProcessFilter; the projection and sort order are not used. Any other URI makes query and
 * getType throw IllegalArgumentException, and insert, delete and update always throw
 * UnsupportedOperationException. buildContentUri is how other classes form URIs under this
 * authority.
 */
package com.lorvono.optimize.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class FilterProvider extends ContentProvider {

	static final String AUTHOR = "com.lorvono.optimize_oem9.filter";
	
	static final int CODE_PROCESS_DIR = 1;
	
	final static UriMatcher MATCHER = new UriMatcher (UriMatcher.NO_MATCH);
	
	static {
		MATCHER.addURI(AUTHOR, "process", CODE_PROCESS_DIR);
	}
	
	DBProcessFilter mdbProcess; 
	
	@Override
	public boolean onCreate() {
		mdbProcess = DBProcessFilter.open(getContext());
		// The result of onCreate tells the system whether the provider started, and it is false
		// when the database could not be opened.
		return mdbProcess.isOpen();
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		int code = MATCHER.match(uri);
		switch(code)
		{
		case CODE_PROCESS_DIR:
			// This can return null when the database failed to open, because DBProcessFilter.query
			// gives null in that case.
			cursor = mdbProcess.query(selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("unknow uri:" + uri);
		}//end switch
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		int code = MATCHER.match(uri);
		String type = null;
		switch(code)
		{
		case CODE_PROCESS_DIR:
			type = "vnd.android.cursor.dir/cleaner.process";
			break;
		default:
			throw new IllegalArgumentException("unknow uri:" + uri);
		}//end switch
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	static String buildContentUri(String token)
	{
		// Joins the content scheme, this provider's authority and the token, separated by a slash.
		StringBuffer buffer = new StringBuffer("content://");
		buffer.append(AUTHOR).append("/").append(token);
		return buffer.toString();
	}
	
}
