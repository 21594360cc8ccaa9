/*
 * Reads the phone's contacts one page at a time, limited to contacts that have a phone number.
 */
package com.dorvanor.compatibility;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * 分页读取手机通讯录
 */
public class ApiFivePlus {

	/**
	 * 有电话号码的联系人中，从第start个起的count个（按_id排序）；读完后返回null
	 * @param unused 调用方总是传0，不使用
	 */
	public static Cursor getContactsCursor(ContentResolver cr, int start, int count, int unused) {
		String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
		String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
		// The page is requested by appending LIMIT and OFFSET to the sort order; start 40 and
		// count 20 read the 41st to 60th contacts by ascending _ID.
		String order = ContactsContract.Contacts._ID + " ASC LIMIT " + count + " OFFSET " + start;
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, order);
		if (cursor != null && cursor.getCount() == 0) {
			// 调用方遇到空页直接返回，不会关闭游标
			cursor.close();
			return null;
		}
		return cursor;
	}
}
