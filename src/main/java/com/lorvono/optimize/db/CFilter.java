/*
 * Reads software rows through a URI built under the filter provider's authority and maps one
 * cursor row onto a Software object, using the fixed column positions in TBSoftware.Columns.
 * queryByPackage matches the package column without regard to case. It builds a Software from the
 * first matching row only, and returns null when nothing matches or no cursor comes back.
 */
package com.lorvono.optimize.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class CFilter {
	
	/**
	 * Built with the process path, which is the only path FilterProvider routes to its
	 * process-table query.
	 */
	public static final Uri PROCESS_CONTENT_URI = Uri.parse(FilterProvider.buildContentUri("process"));
	public static final String SEL_PROCESS_FILTER = "processname=? COLLATE NOCASE";
	
	public static class Software implements TBSoftware {
		public int id;// columnIndex 0
		public String pkg;// 1
		public String root;//2
		public String path;//3
		public int type;//4
		/**
		 * Field initializers run before the constructor body, so this index is already set when
		 * the constructor reads the name column.
		 */
		private int mnNameColumn = getNameColumn();
		public String name;//6
		
		public Software(Cursor cursor) {
			id = cursor.getInt(Columns.INDEX_ID);
			type = cursor.getInt(Columns.INDEX_STYPE);
			pkg = cursor.getString(Columns.INDEX_PKG);
			path = cursor.getString(Columns.INDEX_PATH);
			root = cursor.getString(Columns.INDEX_ROOT);
			name = cursor.getString(mnNameColumn);
		}
		
		protected int getNameColumn() {
			// the name_chs column is used for every language
			return Columns.INDEX_NAME_CHS;
		}//end getNameColumn
	}//end class Software

	public static Software queryByPackage(ContentResolver cr, String filter)
	{
		Software software = null;
		Cursor cur = cr.query(Software.CONTENT_URI, Software.QUERY_COLUMNS
				, Software.Columns.PKG + " = ? COLLATE NOCASE"
						, new String[]{String.valueOf(filter)}, null);
		if(cur != null)
		{
			if (cur.moveToFirst())
				software = new Software(cur);
			cur.close();
		}
		return software;
	}
	
}
