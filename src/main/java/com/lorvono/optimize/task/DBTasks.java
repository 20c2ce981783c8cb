/*
 * Keeps a SQLite table of package names, each with an ignore flag. getInstance shares one writable
 * helper, and every method works on the handle opened in the constructor. close() releases and
 * clears that handle. insertOrUpdate looks a name up first and then updates or inserts it.
 * isIgnore reads the flag back, giving a caller-chosen default for names not stored.
 */
package com.lorvono.optimize.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvono.scan.NewTaskScanner.Entry;

import java.util.List;

public class DBTasks extends SQLiteOpenHelper {
	
	protected final static String DB_NAME		= "tasks.db";
	protected final static int DB_VERSION 		= 1;
	protected final static String DB_TABLE 		= "tb_tasks";
	
	protected final static String KEY_ID 		= "_id";
	protected final static String KEY_NAME 		= "task_name";
	protected final static String KEY_IGNORE 	= "task_ignore";
	
	protected SQLiteDatabase db = null;
	
	protected DBTasks(Context context, String name, CursorFactory factory, int version)
	{
		super(context,name,factory,version);
		// Opening the database here runs onCreate or onUpgrade on first use.
		db = getWritableDatabase();
	}
	
	static DBTasks mInstance = null;
	public DBTasks(Context ctx, boolean bWriteable) {
		super(ctx, DB_NAME, null, DB_VERSION);
		
		db = bWriteable?getWritableDatabase():getReadableDatabase();
	}
	
	/**
	 * Lazily creates one writable instance. Being synchronized, concurrent first calls build only
	 * one.
	 */
	public static synchronized DBTasks getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DBTasks(ctx, true);
		}
		
		return mInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase sql) {
		// task_name is not unique in the schema, so one row per name relies on insertOrUpdate
		// checking before it inserts.
		sql.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE + "(" 
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," 
				+ KEY_NAME + " TEXT, "
				+ KEY_IGNORE +" INTEGER)"
		);
		// The app's own packages are ignored by default
		sql.execSQL("INSERT INTO tb_tasks(task_name,task_ignore) VALUES ('com.lorvono.optimize_ad' , '1')");
		sql.execSQL("INSERT INTO tb_tasks(task_name,task_ignore) VALUES ('com.lorvono.optimize' , '1')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sql, int oldVersion, int newVersion) {
		// Any version change drops every stored row and rebuilds the table with its two default
		// entries.
		sql.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
		
		onCreate(sql);
	}

	@Override
	public void close() {
		if( db != null )
		{
			db.close();
			db = null;
		}
	}
	
	public void cleanData()
	{
		// AUTOINCREMENT ids start at 1, so this condition matches every row, including the two
		// defaults.
		db.delete(DB_TABLE, KEY_ID+"> 0",null);
	}
	
	
	public void saveIgnore(List<Entry> list)
	{
		// A null list is skipped. Each entry is written by name, so a repeated name updates the
		// same row.
		if(list != null)				
		{
			for (Entry task:list ) 
			{
				insertOrUpdate(task);
			}
		}
	}
	
	
	public void put(Entry entry)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, entry.id);
		values.put(KEY_IGNORE, entry.ignore?1:0);
		
		db.insert(DB_TABLE, null, values);
	}
	
	public void update(Entry entry)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, entry.id);
		values.put(KEY_IGNORE, entry.ignore?1:0);
		
		// Matches by task_name, so every row with that name gets the new flag.
		db.update(DB_TABLE, values, KEY_NAME+"=?", new String[]{entry.id});
	}
	
	public void delete(String id)
	{
		db.delete(DB_TABLE, "task_name=?", new String[]{String.valueOf(id)});
	}
	
	public void insertOrUpdate(Entry entry)
	{
		if( isExists(entry.id) )
			update(entry);
		else
			put(entry);
	}
	
	public boolean isExists(String strId)
	{
		boolean bExists = false;
		
		// Only the row count is used, and the cursor is closed before returning.
		Cursor cursor = db.query(DB_TABLE, null, KEY_NAME+ "=?", new String[]{String.valueOf(strId)}, null, null, null);
		if( cursor != null )
		{
			bExists = (cursor.getCount()>0)?true:false;
			cursor.close();
		}
		
		return bExists;
	}
	
	public Cursor query(String id)
	{
		// A null id returns all rows. The caller owns the returned cursor and closes it.
		return id==null?db.query(DB_TABLE, null, null, null, null, null, null):db.query(DB_TABLE, null, KEY_NAME+ "=?", new String[]{id}, null, null, null);
	}
	
	public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
	{
		return db.query(DB_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	/**
	 * Reads from the cursor's current position, so the caller must first move it onto a row. The
	 * cursor is closed here after reading.
	 */
	public boolean get(Cursor cursor, Entry task)
	{
		if( cursor != null )
		{
			task.id = cursor.getString(cursor.getColumnIndex(KEY_NAME));
			task.ignore = (cursor.getInt(cursor.getColumnIndex(KEY_IGNORE))==1)?true:false;
			cursor.close();
			
			return true;
		}
		
		return false;
	}
	
	public synchronized boolean isIgnore( String id,boolean defaultValue )
	{
		boolean bIgnore = defaultValue;
		// Only the first matching row is read. With no row the default is returned, so
		// isIgnore(name, true) gives true for a name never saved.
		Cursor cursor = db.query(DB_TABLE, new String[]{KEY_IGNORE}, KEY_NAME+ "=?", new String[]{String.valueOf(id)}, null, null, null);
		
		if( cursor != null )
		{
			if( cursor.moveToNext() )
			{
				// Any stored value other than 1 counts as not ignored.
				bIgnore = (cursor.getInt(0) == 1) ? true : false;
			}
			
			cursor.close();
		}
		
		return bIgnore;
	}
	
}
