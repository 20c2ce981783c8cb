/*
 * Runs call-log work in the background, in one of two modes fixed at construction. In SCAN mode it
 * reads every call-log row, newest first, and publishes each one as an Entry, looking up a contact
 * name for some rows. In CLEAN mode it works on a copy of the list given to setData, deletes the
 * call-log rows for each checked entry by number, publishes every removed entry, and leaves the
 * remaining entries in getData. The volatile cancel flag is set from another thread and checked
 * between rows.
 */
package com.lorvono.optimize.call;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lorvono.scan.Executer;
import com.lorvono.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallExecuter extends Executer {
	public enum Type {
		SCAN,
		CLEAN
	}
	
	/**
	 * One call-log row; isChecked is set when the user ticks the row.
	 */
	public static class Entry implements IEntry {
		public int type;
		public String name;
		public String number;
		public long   date;
		public boolean isChecked;
		
		/**
		 * True only for a non-null, non-empty name; entries without one are counted as strangers.
		 */
		public boolean hasContractName() {
			return !TextUtils.isEmpty(name);
		}
		
		public String getDes() {
			return TextUtils.isEmpty(name) ? number : name;
		}
	}

	private List<Entry> data;
	/**
	 * The list given by setData; it is copied into data before deleting, so removals never shrink
	 * this list itself.
	 */
	private List<Entry> temData;
	private Type type;
	/**
	 * Upper bound on how many list positions deleteCall walks; it drops by one for each removed
	 * entry.
	 */
	private int count;
	public volatile boolean cancel;
	
	public CallExecuter(Context ctx, Type type) {
		super(ctx);
		this.type = type;
	}
	
	/**
	 * Must be called before execute in CLEAN mode; without it deleteCall returns at once and
	 * getData stays null.
	 */
	public void setData(List<Entry> datas, int count) {
		this.temData = datas;
		this.count = count;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (type == Type.SCAN) {
			scanCall();
		} else {
			deleteCall();
		}
		return null;
	}
	
	public List<Entry> getData() {
		return data;
	}
	
	private void deleteCall() {
		if (temData == null)
			return;
		
		data = new ArrayList<CallExecuter.Entry>();
		
		for (Entry e : temData) {
			data.add(e);
		}
		
		// After a removal, i-- followed by i++ keeps the same index, which now holds the next
		// entry. Example: count 3, list [A checked, B, C]: A is removed, count becomes 2 and i
		// returns to 0; B is kept and i becomes 1; C is kept and 1 >= count-1 ends the loop.
		int i = 0;
		while (i < data.size()) {
			Entry e = data.get(i);
			
			if (e.isChecked && deleteCallLog(e.number)) {
				data.remove(i--);
				count --;
				
				Progress p = new Progress();
				p.current = e;
				publishProgress(p);
			}
			
			if (i >= count -1)
				return;
			
			if (cancel)
				return;
			
			i++;
		}
	}
	
    /**
     * Deletes every call-log row whose number column equals the argument exactly. It returns true
     * if at least one row went; any exception is logged and reported as false.
     */
    public boolean deleteCallLog(String number){ 
        ContentResolver resolver = mCtx.getContentResolver(); 
        String where = "number=?"; 
        try { 
            return resolver.delete(CallLog.Calls.CONTENT_URI,where,new String[]{number}) > 0;
        } catch (Exception e) { 
			Log.d("historyM", e.getMessage());
			return false;
        }
    }

	private void scanCall() {
		Cursor cursor = getCursor();
		
		if (cursor != null && cursor.moveToFirst()) {
			while (true) {
				if (cancel)
					break;
				
				Entry entry = new Entry();
				
				// Columns are read by index, so their order must match the projection in
				// getCursor.
				entry.type = cursor.getInt(0);
				entry.name = cursor.getString(1);
				entry.number = cursor.getString(2);
				entry.date = cursor.getLong(3);
				
				// A contact lookup is made only when the row has no cached name and its type
				// equals 10.
				if (entry.name == null && entry.type == 10) {
					entry.name = getContactName(entry.number);
				}
				
				Progress p = new Progress();
				p.current = entry;
				p.step = 1;
				publishProgress(p);
				
				if (!cursor.moveToNext())
					break;
			}
		}
		// The cursor is closed on both a normal end and a cancel.
		if (cursor != null)
			cursor.close();
	}
	
	private Cursor getCursor() {
		String[] projects = new String[] {
				"type",
				"name",
				"number",
				"date"
		};
		
		String sortOrder = "date desc";
		
		// Requests all rows, with no selection, sorted newest first.
		return mCtx.getContentResolver().query(
				CallLog.Calls.CONTENT_URI,
				projects,
				null,
				null,
				sortOrder);
	}
	
	/**
	 * Looks up the number through the contacts phone filter and takes the first match. If the
	 * stored number differs as text from the argument, the argument itself is returned as the
	 * name. It returns null when nothing matches.
	 */
	public String getContactName(String sPhoneNumber) {
		String name = null;
		String[] projects = new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
		Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, sPhoneNumber);
		
		Cursor cursor = mCtx.getContentResolver().query(uri, projects, null, null, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			name = cursor.getString(0);
			String address = cursor.getString(1);
			
			if (!address.equals(sPhoneNumber)) {
				name = sPhoneNumber;
			}
		}
		if (cursor != null)
			cursor.close();
		return name;
    }
	public static final String URI_CONVERSATION = "content://mms-sms/conversations";
}
