/*
 * Holds one history-cleaning record (an id, a class name, a clean time and an ignore flag) and
 * moves it to and from the content provider at TBHistory.CONTENT_URI through a ContentResolver.
 * put inserts a row and returns its id, update rewrites the rows whose cname matches the record's
 * class name, and the two query overloads read back the first matching row. createContentValues is
 * the single place that maps fields to the cname, ctime and ignore columns, with the flag stored
 * as 1 or 0.
 */
package com.lorvono.optimize.history;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 *  历史记录清理项实体类
 */
public class History implements TBHistory {

    /**
     * createContentValues never writes the id, so on put the provider assigns it.
     */
    int    mnId;
    String msClassName;
    long   mlCleanTime;
    /**
     * Defaults to false, so a new record counts as selected for cleaning until it is marked
     * ignored.
     */
    boolean mbIgnore = false;

    public void setId(int id){
        mnId  = id;
    }
    public int getId(){
        return mnId;
    }

    public void setIgnore(boolean isIgnore){
        mbIgnore = isIgnore;
    }

    public boolean isIgnore(){
        return mbIgnore;
    }
    public void setClassName(String cname){
        msClassName  = cname;
    }
    public String getClassName(){
        return msClassName;
    }
    public void setCleanTime(long ctime){
        mlCleanTime = ctime;
    }
    public long getCleanTime(){
        return mlCleanTime;
    }
    public static int put(ContentResolver cr,History h){
        ContentValues values = createContentValues(h);
        Uri uri    = cr.insert(CONTENT_URI, values);
        // parseId reads the trailing number of the returned Uri, so a Uri ending in /7 gives 7;
        // the long is then narrowed to int.
        return (int)ContentUris.parseId(uri);
    }
    public static int update(ContentResolver cr,History history){
        ContentValues values = createContentValues(history);
        String className     = history.getClassName();
        // Rows are matched by class name rather than id, so a record that has no id still updates
        // its row; the result is the number of rows changed, 0 when no row has that name.
        return cr.update(TBHistory.CONTENT_URI, values, "cname=?", new String[]{ className });
    }
    public static History query(ContentResolver cr,String name) {
        History h = null;
        String where = new StringBuilder("cname").append("=?").toString();
        Cursor curosr = cr.query(TBHistory.CONTENT_URI, TBHistory.QUERY_COLUMNS, where, new String[]{ name }, null);
        if(null == curosr) {
            return h;
        }
        // Only the first matching row is read; null is returned both when the cursor is null and
        // when no row matches.
        if(curosr.moveToFirst()) {
            h = new History();
            h.setId(curosr.getInt(Columns.INDEX_ID));
            h.setClassName(curosr.getString(Columns.INDEX_CLASS_NAME));
            h.setCleanTime(curosr.getLong(Columns.INDEX_CLEAN_TIME));
            // Any stored value other than 1 reads as not ignored.
            h.setIgnore(curosr.getInt(Columns.INDEX_IGNORE) == 1 );
        }
        curosr.close();
        return h;

    }
    public static History query(ContentResolver cr,String name,String colomns) {
        History h = null;
        String where   = "cname=?";
        String[] cols  = {"ignore"};
        // Only the ignore column is fetched, so the returned record has only its flag set; id,
        // class name and clean time keep their defaults.
        Cursor curosr  = cr.query(TBHistory.CONTENT_URI, cols, where, new String[]{ name }, null);
        if(null == curosr) {
            return h;
        }
        if(curosr.moveToFirst()) {
            h = new History();
            // Index 0 is used because cols holds a single column.
            h.setIgnore(curosr.getInt(0) == 1 );
        }
        curosr.close();
        return h;

    }
    protected static ContentValues createContentValues(History history) {
        ContentValues values = new ContentValues(3);
        values.put("cname", history.getClassName());
        values.put("ctime", history.getCleanTime());
        values.put("ignore", history.isIgnore() ? 1 : 0 );

        return values;
    }


}
