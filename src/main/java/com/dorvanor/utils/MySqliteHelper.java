/*
 * Opens chatmessage.db at version 1. onCreate builds the jmessage table with an auto-incrementing
 * msg_id and VARCHAR columns named by ChatMessageContent. onUpgrade is empty, so raising the
 * version leaves the existing schema as it is.
 */
package com.dorvanor.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySqliteHelper extends SQLiteOpenHelper {
	// 数据库名
	private static String DB_NAME = "chatmessage.db";
	private static int version = 1;
	/**
	 * Same literal as ChatMessageContent.TABLENAME, but kept separately, so changing one does not
	 * change the other.
	 */
	private String tableName = "jmessage";

	public MySqliteHelper(Context context) {
		super(context, DB_NAME, null, version);
	}

	/**
	 * Lets the caller choose the file name, cursor factory and version instead of the defaults.
	 */
	public MySqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * 数据库第一次调用
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The joined pieces give "CREATE TABLE IF NOT EXISTS jmessage(msg_id integer primary key
		// AUTOINCREMENT,content_type VARCHAR,...,way VARCHAR)".
		String creatsql = "CREATE TABLE IF NOT EXISTS" + " " + tableName + "("
				+ "msg_id integer primary key AUTOINCREMENT," // 这里主键自动增长
				+ ChatMessageContent.CONTENT_TYPE + " VARCHAR,"
				+ ChatMessageContent.MSG_TYPE + " VARCHAR,"
				+ ChatMessageContent.CONTENT + " VARCHAR,"
				+ ChatMessageContent.FROM + " VARCHAR,"
				+ ChatMessageContent.TIME + " VARCHAR,"
				+ ChatMessageContent.READ + " VARCHAR,"
				+ ChatMessageContent.TITLE + " VARCHAR," + ChatMessageContent.URL
				+ " VARCHAR," + ChatMessageContent.CORVER + " VARCHAR,"
				+ ChatMessageContent.WAY + " VARCHAR)";
		db.execSQL(creatsql);
	}

	/**
	 * 版本更新
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
