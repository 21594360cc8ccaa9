/*
 * Turns one row of a contacts cursor into a Contact: it fills the phone numbers through
 * Contact.refresh and takes the index letter from the first character of the name.
 */
package com.dorvanor.compatibility;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dorvanor.Contact;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 由通讯录游标构造联系人
 */
public class Compatibility {

	/**
	 * 取ApiFivePlus.getContactsCursor游标第position行的联系人：id、名字、全部号码（num为第一个）、索引字母
	 */
	public static Contact getContact(ContentResolver cr, Cursor cursor, int position) {
		// Moving the cursor is a side effect the caller sees, since the caller owns the cursor.
		cursor.moveToPosition(position);
		Contact contact = new Contact();
		contact.id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		contact.refresh(cr);
		// A contact with no numbers keeps num unset instead of failing.
		if (!contact.numerosOrAddresses.isEmpty())
			contact.num = contact.numerosOrAddresses.get(0);
		contact.sort_key = getSortKey(contact.name);
		return contact;
	}

	/**
	 * 同ContactDB：数字或无法识别的首字符为"@"，英文字母取大写，汉字取拼音首字母
	 */
	private static String getSortKey(String name) {
		if (name == null || name.length() == 0)
			return "@";
		String temp = name.substring(0, 1);
		if (temp.matches("^[0-9]$"))
			return "@";
		if (temp.matches("^[a-zA-Z]"))
			return temp.toUpperCase();
		try {
			// Takes the first pinyin reading of a Chinese character and uses its initial, so a
			// character read "zhang" gives "Z". For other characters pinyin4j returns null, and
			// the exception that follows falls back to "@".
			return PinyinHelper.toHanyuPinyinStringArray(temp.charAt(0))[0].substring(0, 1).toUpperCase();
		} catch (Exception e) {
			return "@";
		}
	}
}
