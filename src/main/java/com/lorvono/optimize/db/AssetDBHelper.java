/*
 * Opens a read-only SQLite database from the app's files directory. If no file with that name
 * exists yet, it first copies the file there from the assets with Asset.moveToFiles.
 */
package com.lorvono.optimize.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorvono.util.Asset;

import java.io.File;
import java.io.IOException;

public class AssetDBHelper {

	private SQLiteDatabase mDatabase;
	
	public static SQLiteDatabase open(Context ctx, String name) throws IOException
	{
		StringBuffer buf = new StringBuffer(ctx.getFilesDir().getAbsolutePath());
		buf.append("/").append(name);
		File ldb = new File(buf.toString());
		// Only a missing file causes a copy; a file that is already present is opened as it is.
		if(!ldb.exists())
		{//if not exist, move from assets
			Asset asset = new Asset(ctx);
			asset.moveToFiles(name);
		}
		return SQLiteDatabase.openDatabase(buf.toString(), null, SQLiteDatabase.OPEN_READONLY);
	}
	
}
