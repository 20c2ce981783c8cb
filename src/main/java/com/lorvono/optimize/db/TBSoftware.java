/*
 * Constants for the software table: its name, URI match patterns, MIME types, the column
 * definition used for CREATE, and the column names with their fixed positions. The INDEX_ values
 * follow the order of QUERY_COLUMNS and TABLE_DEFINE, so a cursor built from QUERY_COLUMNS can be
 * read with those indices. Reordering one of these lists without the others would shift every read
 * by position.
 */
package com.lorvono.optimize.db;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TBSoftware {
	String TAG = "software";
	String TB_NAME = "tb_" + TAG;
	String MATCH_DIR = TAG;
	String MATCH_ITEMS = TAG + "/#";
	String VDN_DIR = "vnd.android.cursor.dir/" + TAG;
	String VDN_ITEMS = "vnd.android.cursor.item/" + TAG;
	String TABLE_DEFINE = "("
			+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ Columns.PKG + " TEXT, "
			+ Columns.ROOT + " TEXT, "
			+ Columns.PATH + " TEXT, "
			+ Columns.STYPE + " INTEGER, "
			+ Columns.NAME_JPN + " TEXT, "
			+ Columns.NAME_CHS + " TEXT, "
			+ Columns.NAME_EN + " TEXT"
			+ ")";

	/**
	 * The software URI is built under the filter provider's authority, not under
	 * OptimizeProvider's.
	 */
	Uri CONTENT_URI = Uri.parse(FilterProvider.buildContentUri(MATCH_DIR));
	
	public interface Columns extends BaseColumns
	{
		/**
		 * These positions are valid only for cursors whose columns come in QUERY_COLUMNS order.
		 */
		int INDEX_ID = 0;
		int INDEX_PKG = 1;
		int INDEX_ROOT = 2;
		int INDEX_PATH = 3;
		int INDEX_STYPE = 4;
		int INDEX_NAME_JPN = 5;
		int INDEX_NAME_CHS = 6;
		int INDEX_NAME_EN = 7;
		String PKG = "apk";
		String ROOT = "root";
		String PATH = "path";
		String STYPE = "stype";
		String NAME_JPN = "name_jpn";
		String NAME_CHS = "name_chs";
		String NAME_EN = "name_en";
	}
	
	
	/**
	 * This order must stay in step with the INDEX_ values in Columns, because Software reads each
	 * field by position.
	 */
	String[] QUERY_COLUMNS = new String[]{Columns._ID,Columns.PKG,Columns.ROOT
			, Columns.PATH,Columns.STYPE,Columns.NAME_JPN,Columns.NAME_CHS,Columns.NAME_EN};
}
