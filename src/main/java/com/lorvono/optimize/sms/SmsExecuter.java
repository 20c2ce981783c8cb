/*
 * Reads SMS and MMS conversations from the combined message provider, or deletes chosen ones, on
 * the path set by the Type given to the constructor. A scan walks conversations newest first,
 * resolves each sender's address and contact name, and publishes one Entry per non-empty
 * conversation as progress. A clean deletes each checked entry from the list given to setData,
 * publishes each removed one and leaves the rest in getData. Both loops check the volatile cancel
 * flag between items.
 */
package com.lorvono.optimize.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.Executer;
import com.lorvono.util.Log;
import com.lorvono.util.Res;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SmsExecuter extends Executer {

	public static final String URI_CONVERSATION = "content://mms-sms/conversations";

	public static class Entry implements IEntry {
		public static enum Type {
			MMS, SMS;
		}

		public String description;

		public int conversationId;
		public int conversationCount;

		public long date;

		public String contractName;
		public String number;

		public Type smsType;
		public boolean isChecked;

		public boolean hasContractName() {
			return !TextUtils.isEmpty(contractName);
		}

		/**
		 * Gives the contact name when one was found, else the raw address, which is null when no
		 * canonical address matched.
		 */
		public String getNumber() {
			return TextUtils.isEmpty(contractName) ? number : contractName;
		}

	}

	public static enum Type {
		SCAN, CLEAN;
	}

	public SmsExecuter(Context c, Type type) {
		super(c);
		this.type = type;
	}

	/**
	 * Volatile so a write from another thread is seen by the scan and delete loops, which check it
	 * between items.
	 */
	public volatile boolean cancel;

	private Type type;

	private List<Entry> data;

	private List<Entry> temData;

	private int count;

	/**
	 * Must be called before a CLEAN run starts; without it deleteSms returns at once and getData
	 * stays null. count bounds how far the delete walk goes.
	 */
	public void setData(List<Entry> data, int count) {
		this.temData = data;
		this.count = count;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (type == Type.SCAN) {
			scanSms();
		} else {
			deleteSms();
		}
		return null;
	}

	public List<Entry> getData() {
		return data;
	}

	/**
	 * Copies the given list so removals leave the caller's list untouched, then walks the copy.
	 */
	private void deleteSms() {
		if (temData == null) {
			return;
		}
		data = new ArrayList<>();
		for (Entry e : temData) {
			data.add(e);
		}

		for (int i = 0; i < data.size(); i++) {
			Entry e = data.get(i);
			if (e.isChecked && deleteConversation(e.conversationId)) {
				// i-- keeps the index on the element that moved into this slot. count drops with
				// each removal, so the walk stops once i reaches count - 1 or cancel is set. A
				// conversation that failed to delete stays in the list.
				data.remove(i--);
				count--;
				Progress p = new Progress();
				p.current = e;
				publishProgress(p);
			}
			if (i >= count - 1 || cancel) {
				break;
			}
		}
	}

	public boolean deleteConversation(int id) {
		Uri uri = Uri.parse(URI_CONVERSATION + "/" + id);
		try {
			// True only when the provider deleted rows; a failure is logged and gives false.
			return mCtx.getContentResolver().delete(uri, null, null) > 0;
		} catch (Exception e) {
			Log.d("historyM", e.getMessage());
			return false;
		}
	}

	private void scanSms() {
		Cursor cursor = getCursor();
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		while (true) {
			if (cancel) {
				break;
			}
			Entry conversation = new Entry();

			// Column indexes follow the projection in getCursor: 0 _id, 1 message_count, 2
			// snippet_cs, 3 snippet, 4 recipient_ids, 5 date. Conversations with no messages are
			// skipped and never published.
			conversation.conversationCount = cursor.getInt(1);
			if (conversation.conversationCount > 0) {
				conversation.conversationId = cursor.getInt(0);

				int snippet_cs = cursor.getInt(2);
				// A snippet_cs of 106 marks the entry MMS with its subject re-decoded; 0 marks it
				// SMS with a placeholder for an empty snippet; any other value leaves smsType and
				// description null.
				if (snippet_cs == 106) {
					conversation.smsType = Entry.Type.MMS;
					conversation.description = "(" + Res.getStr(mCtx, R.string.sms_type_mms) + ") "
							+ getMmsSub(cursor.getString(3));
				} else if (snippet_cs == 0) {
					conversation.smsType = Entry.Type.SMS;
					conversation.description = cursor.getString(3);
					if (TextUtils.isEmpty(conversation.description)) {
						conversation.description = "<"+Res.getStr(mCtx, R.string.sms_no_title_content)+">";
					}
				}
				conversation.date = cursor.getLong(5);
				Log.d("conversationId", "id:" + conversation.conversationId);
				Log.d("conversationId", "date:" + conversation.date);
				conversation.number = getNumberById(cursor.getInt(4));
				conversation.contractName = getContactsNameByNumber(conversation.number);
				Progress p = new Progress();
				p.current = conversation;
				p.step = 1;
				this.publishProgress(p);
			}
			if (!cursor.moveToNext()) {
				break;
			}

		}
		cursor.close();
	}

	private Cursor getCursor() {
		String[] projection = new String[] { "_id", "message_count", "snippet_cs", "snippet", "recipient_ids", "date" };
		String sortOrder = "date desc";
		Uri uri = Uri.parse(URI_CONVERSATION);
		// Sorted newest first so entries reach the listener in date order.
		uri = uri.buildUpon().appendQueryParameter("simple", "true").build();
		return mCtx.getContentResolver().query(uri, projection, null, null, sortOrder);
	}

	/*
	 * 根据号码得到联系人名字
	 */
	private String getContactsNameByNumber(String number) {
		// Returns null for an empty number or no match. A 14-character number containing +86 is
		// searched without it, so +86 plus 11 digits becomes the 11 digits. If the first match's
		// stored number differs both ignoring spaces and without +86, the number itself becomes
		// the name, so the entry then counts as having a contact.
		String name = null;
		if (!TextUtils.isEmpty(number)) {
			if (number.length() == 14 && number.contains("+86")) {
				number = number.replace("+86", "");
			}
			Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, number);
			Cursor cursor = null;
			try {
				cursor = mCtx.getContentResolver().query(uri, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null,
						null, null);
				if (cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(0);
					// 长号(带区号)和短号
					String rNumber = cursor.getString(1);
					if (!(rNumber.replace(" ", "").equals(number.replace(" ", "")))
							&& !rNumber.replace("+86", "").equals(number)) {
						name = number;
					}
				}
			} catch (Exception e) {
				// A query failure returns whatever name was read so far.
				return name;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return name;
	}

	/*
	 * 根据_id和recipient_ids得到发信人号码
	 */
	private String getNumberById(int recipient_ids) {
		String number = null;
		// Looks up the address whose canonical-address _id equals the given value; null when the
		// cursor is null or has no rows.
		Cursor cursor = mCtx.getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"),
				new String[] { "address" }, "_id = " + recipient_ids, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			number = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return number;
	}

	private String getMmsSub(String sub) {
		String rtnSub = "<"+Res.getStr(mCtx, R.string.sms_no_title)+">";
		if (sub != null && !sub.equals("")) {
			try {
				// Takes the string's ISO-8859-1 bytes and decodes them as UTF-8; a null, empty or
				// undecodable subject keeps the no-title placeholder.
				sub = new String(sub.getBytes("iso-8859-1"), "UTF-8");
				if (!TextUtils.isEmpty(sub)) {
					rtnSub = sub;
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
		return rtnSub;
	}

}
