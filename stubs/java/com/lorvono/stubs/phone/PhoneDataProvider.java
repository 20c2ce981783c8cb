/*
 * Stand-in for the phone's SMS/MMS, call-log and contacts providers (see the class comment).
 */
package com.lorvono.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the phone's own providers, which Robolectric does not have: the SMS/MMS providers
 * (authorities "mms-sms", "sms", "mms"), the call log ("call_log") and the contacts phone filter
 * ("com.android.contacts"). One SQLite file holds all of them; register one instance per
 * authority. It serves only what the SMS and call-log cleaners use:
 * <ul>
 * <li>insert content://sms and content://mms (address gives the thread, as on a phone; MMS date is in
 * seconds), content://call_log/calls, content://com.android.contacts/data/phones (display_name,
 * data1);</li>
 * <li>query content://mms-sms/conversations: one row per thread with messages (message_count, the
 * newest message as snippet and snippet_cs, recipient_ids, date in ms);
 * content://mms-sms/conversations/ID: the thread's SMS and MMS, oldest first, with transport_type;
 * content://mms-sms/canonical-addresses; content://call_log/calls;
 * content://com.android.contacts/data/phones/filter/NUMBER (numbers compared as the phone does);</li>
 * <li>delete content://mms-sms/conversations/ID (the whole thread), content://sms/ID,
 * content://mms/ID, content://call_log/calls with a selection.</li>
 * </ul>
 */
public class PhoneDataProvider extends ContentProvider {

	private static final int CONVERSATIONS = 1, CONVERSATION = 2, ADDRESSES = 3, SMS = 4, SMS_ID = 5, MMS = 6,
			MMS_ID = 7, CALLS = 8, PHONES = 9, PHONES_FILTER = 10;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
		MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
		MATCHER.addURI("mms-sms", "canonical-addresses", ADDRESSES);
		MATCHER.addURI("sms", null, SMS);
		MATCHER.addURI("sms", "#", SMS_ID);
		MATCHER.addURI("mms", null, MMS);
		MATCHER.addURI("mms", "#", MMS_ID);
		MATCHER.addURI("call_log", "calls", CALLS);
		MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
		MATCHER.addURI("com.android.contacts", "data/phones/filter/*", PHONES_FILTER);
	}

	/** Every message of every thread; MMS dates are seconds, normalized_date is ms for both. */
	private static final String MESSAGES = "(SELECT _id, thread_id, 'sms' AS transport_type, date,"
			+ " date AS normalized_date, NULL AS sub, 0 AS sub_cs, NULL AS m_type, body, type FROM sms"
			+ " UNION ALL SELECT _id, thread_id, 'mms', date, date * 1000, sub, sub_cs, m_type, NULL, NULL FROM pdu)";

	/** One row per thread; with max() SQLite takes the other columns from the newest message. */
	private static final String THREADS = "(SELECT thread_id AS _id, COUNT(*) AS message_count,"
			+ " sub_cs AS snippet_cs, IFNULL(body, sub) AS snippet, recipient_ids, MAX(normalized_date) AS date"
			+ " FROM " + MESSAGES + " JOIN threads ON threads._id = thread_id GROUP BY thread_id)";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "phone_data.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT UNIQUE)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT UNIQUE)");
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER,"
						+ " body TEXT, type INTEGER)");
				db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER,"
						+ " sub TEXT, sub_cs INTEGER, m_type INTEGER)");
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER,"
						+ " date INTEGER, duration INTEGER)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (MATCHER.match(uri)) {
		case CONVERSATIONS:
			qb.setTables(THREADS);
			break;
		case CONVERSATION:
			qb.setTables(MESSAGES);
			selection = DatabaseUtils.concatenateWhere("thread_id = ?", selection);
			String[] threadId = { String.valueOf(ContentUris.parseId(uri)) };
			selectionArgs = selectionArgs == null ? threadId : DatabaseUtils.appendSelectionArgs(threadId, selectionArgs);
			sortOrder = sortOrder == null ? "normalized_date ASC" : sortOrder;
			break;
		case ADDRESSES:
			qb.setTables("canonical_addresses");
			break;
		case CALLS:
			qb.setTables("calls");
			break;
		case PHONES_FILTER:
			return filterPhones(db, uri.getLastPathSegment(), projection);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private Cursor filterPhones(SQLiteDatabase db, String number, String[] projection) {
		MatrixCursor out = new MatrixCursor(projection);
		try (Cursor c = db.query("phones", null, null, null, null, null, "_id")) {
			while (c.moveToNext()) {
				if (PhoneNumberUtils.compare(c.getString(c.getColumnIndexOrThrow("data1")), number)) {
					MatrixCursor.RowBuilder row = out.newRow();
					for (String column : projection) {
						row.add(c.getString(c.getColumnIndexOrThrow(column)));
					}
				}
			}
		}
		return out;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table;
		switch (MATCHER.match(uri)) {
		case SMS:
			table = "sms";
			break;
		case MMS:
			table = "pdu";
			break;
		case CALLS:
			table = "calls";
			break;
		case PHONES:
			table = "phones";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (table.equals("sms") || table.equals("pdu")) {
			values.put("thread_id", threadOf(db, values.getAsString("address")));
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
	}

	/** The thread of a single recipient, made on first use as the phone does. */
	private long threadOf(SQLiteDatabase db, String address) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		db.insertWithOnConflict("canonical_addresses", null, v, SQLiteDatabase.CONFLICT_IGNORE);
		long addressId = queryId(db, "canonical_addresses", "address", address);
		v = new ContentValues();
		v.put("recipient_ids", String.valueOf(addressId));
		db.insertWithOnConflict("threads", null, v, SQLiteDatabase.CONFLICT_IGNORE);
		return queryId(db, "threads", "recipient_ids", String.valueOf(addressId));
	}

	private static long queryId(SQLiteDatabase db, String table, String column, String value) {
		try (Cursor c = db.query(table, new String[] { "_id" }, column + " = ?", new String[] { value }, null, null,
				null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String id = uri.getLastPathSegment();
		switch (MATCHER.match(uri)) {
		case CONVERSATION:
			return db.delete("sms", "thread_id = ?", new String[] { id })
					+ db.delete("pdu", "thread_id = ?", new String[] { id });
		case SMS_ID:
			return db.delete("sms", "_id = ?", new String[] { id });
		case MMS_ID:
			return db.delete("pdu", "_id = ?", new String[] { id });
		case CALLS:
			return db.delete("calls", selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("not used by the app");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
