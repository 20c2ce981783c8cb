/*
 * Describes the history table: its name, column layout, create and insert column lists, and the
 * provider URI and MIME types under which its rows are exposed.
 */
package com.lorvono.optimize.history;

import android.net.Uri;
import android.provider.BaseColumns;

import com.lorvono.optimize.db.OptimizeProvider;

/**
 * history manager table
 */
public interface TBHistory {
	
	String TAG = "history";
	
	String TB_NAME = "tb_history";
	
	/**
	 * These MIME strings are for a single row and for a set of rows of this table.
	 */
	String VDN_ITEMS = "vnd.android.cursor.item/" + TAG;
	String VDN_DIR = "vnd.android.cursor.dir/" + TAG;
	
	String MATCH_DIR = TAG;
	/**
	 * MATCH_DIR matches the whole table, and MATCH_ITEMS matches one row by numeric id, such as
	 * history/5.
	 */
	String MATCH_ITEMS = TAG + "/#";
	
	public static final Uri CONTENT_URI = android.net.Uri
			.parse(OptimizeProvider.buildContentUri(MATCH_DIR));
	
	/**
	 * Rows are returned oldest clean time first when the query gives no sort order.
	 */
	String DEFAULT_SORT_ORDER = Columns.CLEAN_TIME + " ASC" ;				
	
	String TABLE_DEFINE = "(" + Columns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ Columns.CLASS_NAME + " TEXT, " 			
			+ Columns.CLEAN_TIME + " INTEGER, "	
			+ Columns.IGNORE + " INTEGER "
			+ ")";	
	
	String TABLE_INSERT_ALL = "(" + Columns.CLASS_NAME + ", " 
							+ Columns.CLEAN_TIME + ", "							
							+ Columns.IGNORE + 
							")";	

	String[] QUERY_COLUMNS = {
			Columns._ID, 
			Columns.CLASS_NAME,			
			Columns.CLEAN_TIME,			
			Columns.IGNORE};
	
	public interface Columns extends BaseColumns{
		/**
		 * The INDEX_ values follow the order of QUERY_COLUMNS, so they hold only for cursors
		 * queried with that projection.
		 */
		public static final int INDEX_ID = 0;
		public static final int INDEX_CLASS_NAME = 1;		
		public static final int INDEX_CLEAN_TIME = 2;
		public static final int INDEX_IGNORE = 3;
				
		public static final String CLASS_NAME = "cname";
		public static final String CLEAN_TIME = "ctime";
		public static final String IGNORE = "ignore";
	}
}
