/*
 * Static helpers for SIP strings and contact lookup; the private constructor keeps the class from
 * being instantiated.
 */
package com.dorvanor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.linphone.core.LinphoneAddress;

/**
 * SIP地址工具：判断SIP地址、取用户名、按号码查联系人
 */
public final class LinphoneUtils {
	/**
	 * Accepts an optional "sip:" and "+", a user part of lowercase letters, digits, "_", "." or
	 * "-", then "@", a host, and an optional port of 2 to 5 digits. A bare number has no "@" and
	 * fails.
	 */
	private static final String sipAddressRegExp = "^(sip:)?(\\+)?[a-z0-9_.\\-]+@[a-z0-9.\\-]+(:[0-9]{2,5})?$";

	private LinphoneUtils() {
	}

	public static boolean isSipAddress(String numberOrAddress) {
		// The input is lower-cased first, so upper-case letters still match.
		return numberOrAddress.toLowerCase().matches(sipAddressRegExp);
	}

	public static String getUsernameFromAddress(String address) {
		// The prefix check is case-sensitive, so "SIP:" is kept. After that, only the part before
		// the first "@" remains, and input with neither comes back unchanged.
		if (address.startsWith("sip:"))
			address = address.substring(4);
		if (address.contains("@"))
			address = address.split("@")[0];
		return address;
	}

	/**
	 * 按地址的用户名（号码）查找联系人，找到则设置显示名，返回联系人头像Uri（无头像或未找到时为null）
	 */
	public static Uri findUriPictureOfContactAndSetDisplayName(LinphoneAddress address, ContentResolver resolver) {
		Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.PHOTO_ID },
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] { address.getUserName() }, null);
		if (c == null)
			return null;
		Uri photo = null;
		// Only the first matching row is used, and its name is set even when the contact has no
		// photo.
		if (c.moveToFirst()) {
			address.setDisplayName(c.getString(1));
			if (!c.isNull(2)) {
				Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
				// Builds the contact URI from CONTACT_ID and appends the photo directory to it.
				photo = Uri.withAppendedPath(contact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			}
		}
		c.close();
		return photo;
	}
}
