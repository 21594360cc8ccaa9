/*
 * Stand-in for the phone's call log: the system provider behind android.provider.CallLog (authority "call_log").
 * A SQLite table "calls" with the CallLog.Calls columns the app reads and writes. Register it with
 * Robolectric.setupContentProvider(CallLogProvider.class, "call_log").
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
import android.provider.CallLog;

/**
 * No READ_CALL_LOG or WRITE_CALL_LOG permission is checked, unlike the system call log provider.
 */
public class CallLogProvider extends ContentProvider {
	private static final String TABLE = "calls";
	private static final int CALLS = 1;
	private static final int CALLS_ID = 2;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		matcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
		matcher.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
		// A null name gives an in-memory database, so the log starts empty in each new provider
		// and is never kept on disk, unlike the phone's stored call log.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Only these columns exist, so naming any other CallLog.Calls column in values or
				// a projection fails here, though the system table has it.
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
						+ " duration INTEGER, type INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT,"
						+ " new INTEGER NOT NULL DEFAULT 1, is_read INTEGER NOT NULL DEFAULT 0)");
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
		case CALLS:
			return CallLog.Calls.CONTENT_TYPE;
		case CALLS_ID:
			return CallLog.Calls.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = where(uri, selection);
		if (sortOrder == null)
			sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
		Cursor c = helper.getReadableDatabase().query(TABLE, projection, where, selectionArgs, null, null, sortOrder);
		MatrixCursor copy = copy(c);
		copy.setNotificationUri(getContext().getContentResolver(), CallLog.Calls.CONTENT_URI);
		return copy;
	}

	/** As from a system provider in its own process: the app holds a copy, never a cursor on this database. */
	static MatrixCursor copy(Cursor c) {
		MatrixCursor copy = new MatrixCursor(c.getColumnNames(), c.getCount());
		while (c.moveToNext()) {
			Object[] row = new Object[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				int type = c.getType(i);
				row[i] = type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : type == Cursor.FIELD_TYPE_FLOAT
						? (Object) c.getDouble(i) : type == Cursor.FIELD_TYPE_BLOB ? c.getBlob(i) : c.getString(i);
			}
			copy.addRow(row);
		}
		c.close();
		return copy;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) != CALLS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		long id = helper.getWritableDatabase().insertOrThrow(TABLE, CallLog.Calls.NUMBER, values);
		notifyChange();
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
		if (count > 0)
			notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
		if (count > 0)
			notifyChange();
		return count;
	}

	private String where(Uri uri, String selection) {
		switch (matcher.match(uri)) {
		case CALLS:
			return selection;
		case CALLS_ID:
			String byId = "_id = " + ContentUris.parseId(uri);
			return selection == null || selection.length() == 0 ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
	}
}
