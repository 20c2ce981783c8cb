/*
 * Background job that runs in one of two modes, chosen by the Type passed in. A scan lists every
 * SMS and MMS row of one conversation thread; a clean deletes the checked entries of a given list.
 * Each scanned or deleted entry is sent out through publishProgress as a Progress whose current
 * field holds the entry. The cancel flag is set from outside and checked at each loop step, so a
 * run ends early without undoing what it already did. After a clean, getData returns the entries
 * that remain.
 */
package com.lorvono.optimize.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.Executer;
import com.lorvono.util.Log;
import com.lorvono.util.Res;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConversationExecuter extends Executer {
	public int id;
	/**
	 * Written by the caller's thread and read by the background loop, hence volatile.
	 */
	public volatile boolean cancel;
	private Type type;
	private List<Entry> data;
	/**
	 * List handed in by setData for a clean; deleteSms works on a copy of it.
	 */
	private List<Entry> temData;
	public static final String URI_CONVERSATION = "content://mms-sms/conversations";
	
	public ConversationExecuter(Context ctx, Type type, int id) {
		super(ctx);
		this.type = type;
		this.id = id;
	}
	
	public void setData(List<Entry> data) {
		temData = data;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if (type == Type.SCAN) {
			scanSms();
		}else {
			deleteSms();
		}
		return null;
	}
	
	private void deleteSms() {
		if (temData == null) {
			return;
		}
		// Copying means the removals below leave the list handed in untouched. The copy becomes
		// what getData returns.
		data = new ArrayList<ConversationExecuter.Entry>();
		for(Entry e : temData) {
			data.add(e);
		}
		// Unchecked entries, failed deletes and entries not reached after a cancel all stay in
		// data.
		for (int index = 0; index < data.size() && !cancel; ++index) {
			Entry e  = data.get(index);
			if (e.isChecked && deleteConversation(e)) {
				// Removing shifts the next entry into this index, so the index steps back to visit
				// it. For example, deleting index 2 of 5 leaves 4 entries, and the loop rechecks
				// index 2.
				data.remove(index--);
				Progress p = new Progress();
				p.current = e;
				publishProgress(p);
			}
		}
	}
	
	public List<Entry> getData() {
		return data;
	}
	/**
	 * Routes by the entry's kind to the sms or mms provider; the result is true only if at least
	 * one row was deleted.
	 */
	public boolean deleteConversation(Entry e) {
		if (e.mms_type == Entry.TYPE_MMS) {
			return deleteMms(e.id);
		}else {
			return deleteSms(e.id);
		}
	}
	
	private boolean deleteSms(int id) {
		Uri uri = Uri.parse("content://sms/" + id);
		try {
			return mCtx.getContentResolver().delete(uri, null, null) > 0;
		} catch (Exception e) {
			Log.d("historyM", e.getMessage());
			return false;
		}
	}
	
	private boolean deleteMms(int id) {
		Uri uri = Uri.parse("content://mms/" + id);
		try {
			return mCtx.getContentResolver().delete(uri, null, null) > 0;
		} catch (Exception e) {
			Log.d("historyM", e.getMessage());
			return false;
		}
	}
	private void scanSms() {
		Entry entry = null;
		String mms_type;
		int mms_sent_type;
		// Columns in order are 0 _id, 1 transport_type, 2 date, 3 sub, 4 m_type, 5 body and 6
		// type.
		Cursor c = getCursor(mCtx, id);
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext() && !cancel) {
				entry = new Entry();
				entry.id = c.getInt(0);
				mms_type = c.getString(1);
				if (mms_type.equals("mms")) {
					// The MMS date column is scaled by 1000 into milliseconds; SMS dates below are
					// used as they are.
					entry.date = getDate(c.getLong(2) * 1000);
					String sub = getMmsSub(mCtx, c.getString(3));
					entry.body = "(" + Res.getStr(mCtx, R.string.sms_type_mms) + ") " + sub;
					entry.mms_type = Entry.TYPE_MMS;
					
					// m_type: 128 = send request, 132 = retrieve confirmation
					mms_sent_type = c.getInt(4);
					if (mms_sent_type == 128) {
						entry.sent_type = Entry.TYPE_SENT;
					}else if (mms_sent_type == 132) {
						entry.sent_type = Entry.TYPE_RECIEVE;
					}
				}
				if(mms_type.equals("sms")){
					entry.body = c.getString(5);
					if (entry.body.equals("")) {
						entry.body = "<" + Res.getStr(mCtx, R.string.sms_no_content) + ">";
					}
					entry.date = getDate(c.getLong(2));
					entry.mms_type = Entry.TYPE_SMS;
					
					// type: 2 = sent, 1 = inbox
					int sent_type = c.getInt(6);
					if(sent_type == 2){
						entry.sent_type = Entry.TYPE_SENT;
					} else if(sent_type == 1){
						entry.sent_type = Entry.TYPE_RECIEVE;
					}
				}
				// Rows of any other transport type are still published, with the Entry defaults.
				Progress p = new Progress();
				p.current = entry;
				publishProgress(p);
			}
		}
		if (c != null) {
			c.close();
		}
	}
	
	/**
	 * Builds a summary for one thread: its text comes from the last row of the cursor, and its
	 * count is the number of rows. A null or empty cursor gives a count of 0 and no description.
	 */
	public static SmsExecuter.Entry getEntryById(Context ctx, int id){
		SmsExecuter.Entry e = new SmsExecuter.Entry();
		e.conversationCount = 0;
		Cursor c = getCursor(ctx, id);
		if (c != null) {
			if (c.getCount() > 0 && c.moveToLast()) {
				String mms_type = c.getString(1);
				if(mms_type.equals("mms")){
					String sub = getMmsSub(ctx, c.getString(3));
					e.description = "(" + Res.getStr(ctx, R.string.sms_type_mms) + ") " + sub;
				}
				if(mms_type.equals("sms")){
					e.description = c.getString(5);
					if (e.description.equals("")) {
						e.description = "<" + 
								Res.getStr(ctx, R.string.sms_no_content) + ">";
					}
				}
				e.conversationCount = c.getCount();
			}
			c.close();
		}
		return e;
	}
	
	private static Cursor getCursor(Context ctx, int id) {
		final String conversationUri = 
				"content://mms-sms/conversations/" + id;
		return ctx.getContentResolver().query(Uri.parse(conversationUri), 
				new String[]{"_id", "transport_type", "date", "sub", "m_type",
				"body", "type"}, null, null, null);
	}
	
	/**
	 * Formats as a medium-style date in the Japanese locale, with no time part.
	 */
	private String getDate(long date) {
		Date d = new Date(date);
		java.text.DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);
		return f.format(d);
	}
	
	private static String getMmsSub(Context ctx, String sub) {
		String rtnSub = "<" + Res.getStr(ctx, R.string.sms_no_title) + ">";
		if(sub == null || sub.equals("")){
			return rtnSub;
		}
		try {
			// Re-reads the subject's ISO-8859-1 bytes as UTF-8; an empty result keeps the no-title
			// placeholder.
			String title = new String(sub.getBytes("iso-8859-1"),"UTF-8");
			rtnSub = TextUtils.isEmpty(title) ? rtnSub : title;
		} catch (UnsupportedEncodingException e) { }
		return rtnSub;
	}
	
	/**
	 * One message row. mms_type is TYPE_MMS or TYPE_SMS, and sent_type is TYPE_SENT or
	 * TYPE_RECIEVE; either stays -1 when unknown.
	 */
	public static class Entry implements IEntry{
		public static final int TYPE_MMS = 1;
		public static final int TYPE_SMS = 2;
		public static final int TYPE_SENT = 3;
		public static final int TYPE_RECIEVE = 4;
		
		public int id = -1;
		public String name = null;
		public String date = null;
		public String body = null;
		public int mms_type = -1;
		public int sent_type = -1;
		public boolean isChecked = false;
	}
	public enum Type {
		SCAN,CLEAN
	}
}
