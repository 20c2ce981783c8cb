/*
 * Stand-in for another app's trace store, reached by authority: Chrome's browser provider
 * (content://com.android.chrome.browser/history and /searches) and the recent-search-suggestion
 * providers of Google Earth and Google Play (content://<authority>/suggestions). Each authority has
 * its own SQLite file; the path names the table. Register in a test:
 * Robolectric.buildContentProvider(TraceProvider.class).create(authority).
 */
package com.lorvono.stubs.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps one SQLite file per provider instance, named after the authority of the first URI it
 * serves. Every table here holds only an _id and a text column, so rows carry no other fields.
 */
public class TraceProvider extends ContentProvider {

	private static final List<String> TABLES = Arrays.asList("history", "searches", "suggestions");

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		return true;
	}

	private synchronized SQLiteDatabase db(Uri uri) {
		if (mHelper == null) {
			mHelper = new SQLiteOpenHelper(getContext(), uri.getAuthority() + ".db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					for (String t : TABLES)
						db.execSQL("CREATE TABLE " + t + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return mHelper.getWritableDatabase();
	}

	private static String table(Uri uri) {
		String t = uri.getLastPathSegment();
		if (!TABLES.contains(t))
			throw new IllegalArgumentException("Unknown uri: " + uri);
		return t;
	}

	@Override
	public String getType(Uri uri) {
		String t = uri.getLastPathSegment();
		return TABLES.contains(t) ? "vnd.android.cursor.dir/" + t : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db(uri).query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db(uri).insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db(uri).delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("not used by the app");
	}
}
