/*
 * Stand-in for the phone's contacts: the system provider behind android.provider.ContactsContract
 * (authority "com.android.contacts"). A SQLite db with raw contacts and their data rows (name, phone, email...);
 * every raw contact is its own aggregated contact (contact_id = raw contact _id). The URIs the app uses are
 * views over them: contacts, raw_contacts, data, data/phones (each also with /#). Batches
 * (ContentProviderOperation) go through the default applyBatch. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").
 */
package com.dorvanor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * applyBatch is not overridden, so a batch runs one operation at a time with no transaction, and
 * earlier operations stay if a later one throws; the system provider wraps a batch in a
 * transaction. No READ_CONTACTS or WRITE_CONTACTS permission is checked either.
 */
public class ContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int RAW_CONTACTS = 3;
	private static final int RAW_CONTACTS_ID = 4;
	private static final int DATA = 5;
	private static final int DATA_ID = 6;
	private static final int PHONES = 7;
	private static final int PHONES_ID = 8;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		String a = ContactsContract.AUTHORITY;
		matcher.addURI(a, "contacts", CONTACTS);
		matcher.addURI(a, "contacts/#", CONTACTS_ID);
		matcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		matcher.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		matcher.addURI(a, "data", DATA);
		matcher.addURI(a, "data/#", DATA_ID);
		matcher.addURI(a, "data/phones", PHONES);
		matcher.addURI(a, "data/phones/#", PHONES_ID);
		// A null name gives an in-memory database, empty in each new provider, unlike the phone's
		// stored contacts.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
						+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0");
				for (int i = 1; i <= 14; i++)
					data.append(", data").append(i).append(" TEXT");
				db.execSQL(data.append(", data15 BLOB)").toString());
				// display name of a raw contact = data1 of its structured-name row
				db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, (SELECT n.data1 FROM data n"
						+ " WHERE n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'"
						+ " ORDER BY n._id LIMIT 1) AS display_name FROM raw_contacts r");
				db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id,"
						+ " r.display_name AS display_name, r.display_name AS sort_key, NULL AS photo_id"
						+ " FROM data d JOIN view_raw_contacts r ON d.raw_contact_id = r._id");
				db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, r.display_name AS display_name,"
						+ " r.display_name AS sort_key, NULL AS photo_id, EXISTS (SELECT 1 FROM data p"
						+ " WHERE p.raw_contact_id = r._id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')"
						+ " AS has_phone_number FROM view_raw_contacts r");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
		case CONTACTS:
			return ContactsContract.Contacts.CONTENT_TYPE;
		case CONTACTS_ID:
			return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		case RAW_CONTACTS:
			return ContactsContract.RawContacts.CONTENT_TYPE;
		case RAW_CONTACTS_ID:
			return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
		case DATA:
			return ContactsContract.Data.CONTENT_TYPE;
		case PHONES:
			return Phone.CONTENT_TYPE;
		case PHONES_ID:
			return Phone.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(view(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		MatrixCursor copy = CallLogProvider.copy(c);
		copy.setNotificationUri(getContext().getContentResolver(), uri);
		return copy;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (matcher.match(uri)) {
		case RAW_CONTACTS:
			id = db.insertOrThrow("raw_contacts", ContactsContract.RawContacts.ACCOUNT_NAME, values);
			ContentValues aggregate = new ContentValues();
			aggregate.put(ContactsContract.RawContacts.CONTACT_ID, id);
			db.update("raw_contacts", aggregate, "_id = " + id, null);
			break;
		case DATA:
		case PHONES:
			values = new ContentValues(values);
			if (matcher.match(uri) == PHONES)
				values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))
					&& values.getAsString(StructuredName.DISPLAY_NAME) == null)
				values.put(StructuredName.DISPLAY_NAME, displayName(values));
			id = db.insertOrThrow("data", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		int count = helper.getWritableDatabase().update(table, values, inView(uri, selection), selectionArgs);
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = table(uri);
		int count;
		db.beginTransaction();
		try {
			if ("raw_contacts".equals(table)) {
				String rows = inView(uri, selection);
				db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + rows + ")", selectionArgs);
				// Raw contacts and their data rows are removed at once, while the system provider,
				// unless called as a sync adapter, only marks a raw contact deleted and keeps it.
				count = db.delete("raw_contacts", rows, selectionArgs);
			} else {
				count = db.delete(table, inView(uri, selection), selectionArgs);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	/** the view a URI reads */
	private String view(Uri uri) {
		switch (matcher.match(uri)) {
		case CONTACTS:
		case CONTACTS_ID:
			return "view_contacts";
		case RAW_CONTACTS:
		case RAW_CONTACTS_ID:
			return "view_raw_contacts";
		case DATA:
		case DATA_ID:
		case PHONES:
		case PHONES_ID:
			return "view_data";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** the table a URI writes */
	private String table(Uri uri) {
		String view = view(uri);
		// Updates and deletes on contacts URIs throw here, while the system provider accepts both,
		// and there a delete removes the contact's raw contacts.
		if ("view_contacts".equals(view))
			throw new UnsupportedOperationException("Write the raw contacts instead: " + uri);
		return "view_raw_contacts".equals(view) ? "raw_contacts" : "data";
	}

	/** the selection (on the view's columns) narrowed by the URI */
	private String where(Uri uri, String selection) {
		String narrow;
		switch (matcher.match(uri)) {
		case CONTACTS_ID:
		case RAW_CONTACTS_ID:
		case DATA_ID:
			narrow = "_id = " + ContentUris.parseId(uri);
			break;
		case PHONES:
			narrow = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
			break;
		case PHONES_ID:
			narrow = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND _id = " + ContentUris.parseId(uri);
			break;
		default:
			narrow = null;
		}
		boolean none = selection == null || selection.trim().length() == 0;
		if (narrow == null)
			return none ? null : selection;
		return none ? narrow : narrow + " AND (" + selection + ")";
	}

	/** writes select rows by the view's columns (e.g. contact_id on data) */
	private String inView(Uri uri, String selection) {
		String where = where(uri, selection);
		return "_id IN (SELECT _id FROM " + view(uri) + (where == null ? "" : " WHERE " + where) + ")";
	}

	/** the display name of a structured name given only in parts (given, middle, family) */
	private static String displayName(ContentValues values) {
		String given = values.getAsString(StructuredName.GIVEN_NAME);
		String middle = values.getAsString(StructuredName.MIDDLE_NAME);
		String family = values.getAsString(StructuredName.FAMILY_NAME);
		String all = (given == null ? "" : given) + (middle == null ? "" : middle) + (family == null ? "" : family);
		boolean cjk = false;
		for (int i = 0; i < all.length(); i++) {
			if (Character.UnicodeScript.of(all.charAt(i)) == Character.UnicodeScript.HAN)
				cjk = true;
		}
		String[] parts = cjk ? new String[] { family, middle, given } : new String[] { given, middle, family };
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (p == null || p.length() == 0)
				continue;
			if (sb.length() > 0 && !cjk)
				sb.append(' ');
			sb.append(p);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** like the system provider: any change concerns every contacts URI */
	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}
}
