/*
 * Thin wrapper over the database that MySqliteHelper provides: each method opens the writable
 * database on demand through open() and runs one query, insert, delete or statement. Every public
 * method locks on the instance, so calls on one object run one at a time.
 */
package com.dorvanor.tang.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dorvanor.utils.MySqliteHelper;

/**
 * 聊天记录数据库(chatmessage.db, 表 jmessage)的操作类。
 * closeConnection() 之后再调用任何方法会重新打开数据库。
 */
public class Sqlitedatabase {
	private MySqliteHelper helper;
	private SQLiteDatabase db;

	public Sqlitedatabase(Context context) {
		helper = new MySqliteHelper(context);
	}

	private SQLiteDatabase open() {
		// Reopens after closeConnection or after the handle was closed elsewhere; otherwise the
		// same handle is reused.
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
		return db;
	}

	public synchronized boolean isTableExits(String table) {
		Cursor cursor = open().rawQuery(
				"SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { table });
		// count(*) yields a single row, and a count above zero means the named table exists.
		boolean exits = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return exits;
	}

	public synchronized boolean creatTable(String sql) {
		try {
			open().execSQL(sql);
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	public synchronized boolean save(String table, ContentValues values) {
		// insert returns -1 on failure, so false means no row was written.
		return open().insert(table, null, values) != -1;
	}

	/**
	 * The caller owns the returned cursor and must close it before closeConnection.
	 */
	public synchronized Cursor find(String sql, String[] selectionArgs) {
		return open().rawQuery(sql, selectionArgs);
	}

	public synchronized boolean delete(String table, String where, String[] whereArgs) {
		// True only when at least one row matched the condition.
		return open().delete(table, where, whereArgs) > 0;
	}

	public synchronized void closeConnection() {
		helper.close();
		// Dropping the handle makes the next call reopen the database through open().
		db = null;
	}
}
