/*
 * Holds one address-book contact. Its non-transient fields survive serialization into a Bundle,
 * while the photo, photo Uri and friend object are dropped. refresh re-reads the phone numbers
 * from ContactsContract by id, and both equality and hashing go by id.
 */
package com.dorvanor;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录联系人（可放进Bundle传递；同一id视为同一联系人）
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String num;
	public String sort_key;
	public List<String> numerosOrAddresses = new ArrayList<String>();
	/**
	 * Transient, so it is null after deserialization.
	 */
	public transient Bitmap photo;
	public transient Uri photoUri;
	public transient Object friend;

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * 从通讯录重新读取该联系人的全部号码
	 */
	public void refresh(ContentResolver resolver) {
		List<String> numbers = new ArrayList<String>();
		// Selects the Phone rows whose CONTACT_ID equals id, ordered by row _ID so the numbers
		// keep their insertion order.
		Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id },
				ContactsContract.CommonDataKinds.Phone._ID);
		if (c != null) {
			while (c.moveToNext()) {
				numbers.add(c.getString(0));
			}
			c.close();
		}
		// Assigns a new list instead of mutating the old one; a null cursor leaves the contact
		// with an empty list.
		numerosOrAddresses = numbers;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// A contact whose id is null equals only itself.
		return id != null && o instanceof Contact && id.equals(((Contact) o).id);
	}

	@Override
	public int hashCode() {
		// Stays consistent with equals: an identity hash when there is no id.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	@Override
	public String toString() {
		// A null name or num prints as "null".
		return name + " " + num;
	}
}
