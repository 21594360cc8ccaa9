/*
 * Keeps a process-wide, in-memory list of phone contacts plus an index built from it, and also
 * writes to the system contacts provider. setContext must come first. setContact pages rows in
 * through ApiFivePlus and Compatibility. After each page load, insert, update, removal and
 * setAllNull, Common.getContactAbc rebuilds the index in allOb and the registered fragment's
 * changeData is called. Inserts and removals by object run on new threads but take this instance's
 * lock, so they serialize with the synchronized methods. updateContact2, getContactID and
 * addContact only query or write the provider and leave the cached list as it is.
 */
package com.dorvanor.tang.db;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dorvanor.Contact;
import com.dorvanor.ContactsFragment;
import com.dorvanor.compatibility.ApiFivePlus;
import com.dorvanor.compatibility.Compatibility;
import com.dorvanor.utils.Log2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

@SuppressLint("DefaultLocale")
public class ContactDB {
	private static final String TAG = "ContactDB";
	private static final String MIMETYPE_STRING_PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String COLUMN_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;// "data1";
	private static final String COLUMN_NUMBER_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
	private static final String COLUMN_CONTACT_ID = ContactsContract.Data.CONTACT_ID;// "contact_id";
	private static final String COLUMN_MIMETYPE = ContactsContract.Data.MIMETYPE;// "mimetype";
	private static final String MIMETYPE_STRING_NAME = "vnd.android.cursor.item/name";
	private static final String MIMETYPE_STRING_EMAIL = "vnd.android.cursor.item/email_v2";
	private static final String COLUMN_NAME = ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME;
	private static final String COLUMN_RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID;
	private static final String COLUMN_EMAIL = ContactsContract.CommonDataKinds.Email.DATA;
	private static final String COLUMN_EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.TYPE;
	
	
	/**
	 * These are matched against a one-character string, so they accept a single digit and a single
	 * ASCII letter when a sort_key is chosen.
	 */
	private static String reg_num = "^[0-9]$";
	private static String reg_word = "^[a-zA-Z]" ;
	private static ContactDB db = new ContactDB();
	/**
	 * Until setAllDB runs, getAllOb and getSipOb return an empty three-slot placeholder: a string
	 * list, a string-to-int map and a contact list.
	 */
	private Object[] allOb = null, sipOb = null;
	/**
	 * A reset replaces this with a new empty list, so read the field each time instead of keeping
	 * a reference to it.
	 */
	private List<Contact> all = Collections.synchronizedList(new LinkedList<Contact>());
	public static final int SELETE = 0;
	public static final int INSERT = 1;
	public static final int UPDATE_DELETE = 2;
	private int isUpdate = SELETE;
	
	private Common comm = new Common() ;
	
	private Context context = null;
	private ContactsFragment contactsFragment;
	/**
	 * restart becomes true when a page comes back empty, which marks the end of loading; retake
	 * asks the next setContact call to clear the list instead of loading.
	 */
	private boolean restart = false,retake = false;

	private ContactDB(){

	}

	public synchronized static ContactDB Instance(){
		return db;
	}

	public void setAllDB() {
		allOb = comm.getContactAbc(all);
	}
	public void setSipDB() {
	}

	public int getIsUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}

	public Object[] getAllOb() {
		if(allOb==null){
			allOb = new Object[3];
			allOb[0] = new LinkedList<String>();
			allOb[1] = new HashMap<String, Integer>();
			allOb[2] = new LinkedList<Contact>();
		}
		return allOb;
	}

	public Object[] getSipOb() {
		if(sipOb==null){
			sipOb = new Object[3];
			sipOb[0] = new ArrayList<String>();
			sipOb[1] = new HashMap<String, Integer>();
			sipOb[2] = new ArrayList<Contact>();
		}
		return sipOb;
	}
	
	/**
	 * Once loading has ended, retake stays false, so the next setContact reloads. While a load
	 * chain is still running, retake becomes true, and the chain's next recursive call clears the
	 * list and stops.
	 */
	public void setRetake(){
		retake = !restart;
	}

	/**
	 * Each call reads count rows from offset start, keeps those with a non-empty name and number,
	 * rebuilds the index, notifies the fragment, then recurses with start+count and a page size of
	 * 100. For example, setContact(0, 50) reads rows 0-49, then 50-149, then 150-249, until a page
	 * is empty. The lock is reentrant, so the recursion does not block itself.
	 */
	public synchronized void setContact(int start, int count) {
		if(null == context) return;
		if(retake){
			all = Collections.synchronizedList(new ArrayList<Contact>());
			retake = false;
		}else{
			if(restart) restart = false;
			Cursor cur = ApiFivePlus.getContactsCursor(context.getContentResolver(),start,count,0);
			if(cur == null || cur.getCount() == 0){
				restart = true;	
				return;
			}
			for (int i = 0; i < cur.getCount(); i++) {
				Contact con = Compatibility.getContact(context.getContentResolver(),cur,i);
				if (con.name != null && !"".equals(con.name) && (con.num != null && !"".equals(con.num)))
					all.add(con);
			}
			setAllDB();
			cur.close();
			if (contactsFragment!=null) contactsFragment.changeData();
			// load the next page
			setContact(start+count, 100);
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setContactsFragment(ContactsFragment contactsFragment) {
		this.contactsFragment = contactsFragment;
	}
	
	/**
	 * Setting retake first makes a load chain that is still running stop, instead of refilling the
	 * cleared list.
	 */
	public void setAllNull(){
		setRetake();
		all = Collections.synchronizedList(new ArrayList<Contact>());
		setAllDB();
		if (contactsFragment!=null) contactsFragment.changeData();
	}
	
	/**
	 * Returns the name of the first cached contact whose number, with hyphens removed, equals num
	 * exactly, or num itself if none does. For example, a stored 138-0000-1111 matches
	 * 13800001111.
	 */
	public String getName(String num){
		String name = num;
		List<Contact> all = Arrays.asList(this.all.toArray(new Contact[0])); // a copy: other threads add and remove contacts meanwhile
		if(null == all || all.size() == 0 ) return name;
		int size = all.size();
		for(int i=0;i<all.size() && i < size;i++){
			Contact c = all.get(i);
			if(null == c) continue;
			if(num.equals(c.num.replace("-", ""))){
				name = c.name;
				break;
			}
		}
		return name;
	}
	
	/**
	 * Contacts without a number are ignored. The add runs on a new thread that takes this
	 * instance's lock, so the caller returns before the list changes.
	 */
	public void insertContact(final Contact newContact) {
		isUpdate = INSERT;
		if (newContact.num == null || "".equals(newContact.num))
			return;
		new Thread() {
			@Override
			public void run() {
				synchronized (ContactDB.this) {
					all.add(newContact);
					setAllDB();
					if (contactsFragment!=null) contactsFragment.changeData();
				}
			}
		}.start();
	}
	
	/**
	 * An empty new number turns this into a removal of oldContact. Otherwise the slot found by
	 * indexOf (Contact.equals) is replaced, and nothing happens if oldContact is not cached.
	 * newContact.name must be non-empty, because its first character gives the sort key.
	 */
	public synchronized void updateContact(Contact oldContact,Contact newContact){
		isUpdate = UPDATE_DELETE;
		if(newContact.num == null || "".equals(newContact.num)){
			removeContact(oldContact);
			return;
		}
		int index = all.indexOf(oldContact);
		if(index < 0 || index > all.size()) return;
		// A digit gives @ and an ASCII letter gives its upper case (a gives A). Any other
		// character gives the upper-cased first letter of its first pinyin reading (张 gives Z), or
		// @ when that lookup fails.
		String temp = newContact.name.substring(0, 1);
		if(temp.matches(reg_num)){
			newContact.sort_key = "@";
		}else if(temp.matches(reg_word)){
			newContact.sort_key = temp.toUpperCase();
		}else{
			try{
				newContact.sort_key = PinyinHelper.toHanyuPinyinStringArray(temp.charAt(0))[0].substring(0, 1).toUpperCase();
			}catch (Exception e) {
				newContact.sort_key = "@";
			}
		}
		all.set(index, newContact);
		setAllDB();
		if (contactsFragment!=null) contactsFragment.changeData();
	}

	/**
	 * Matches by Contact.equals on a new thread that holds the instance lock, so the caller
	 * returns before the removal happens.
	 */
	public void removeContact(final Contact oldcontact) {
		isUpdate = UPDATE_DELETE;
		new Thread() {
			@Override
			public void run() {
				synchronized (ContactDB.this) {
					all.remove(oldcontact);
					setAllDB();
					if (contactsFragment!=null) contactsFragment.changeData();
				}
			}
		}.start();
	}
	
	/**
	 * Runs synchronously; an index outside the list throws from List.remove.
	 */
	public synchronized void removeContact(int index) {
		isUpdate = UPDATE_DELETE;
		all.remove(index);
		setAllDB();
		if (contactsFragment!=null) contactsFragment.changeData();
	}

	/**
	 * LIMIT 1 is appended to the sort order, so only the row with the highest contact id is read.
	 * A new Contact with its fields unset is returned when no row matches.
	 */
	@SuppressLint("DefaultLocale")
	public Contact getContact(ContentResolver resolver) {
		Contact bean = new Contact();

		// newest phone entry that has a display name
		Cursor c1 = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[] { COLUMN_NUMBER, COLUMN_CONTACT_ID,
						"display_name" }, "(display_name IS NOT NULL) AND ("
						+ COLUMN_MIMETYPE + " = '" + MIMETYPE_STRING_PHONE + "')", null, COLUMN_CONTACT_ID + " DESC LIMIT 1");
		if (c1.moveToFirst()) {
			bean.id = c1.getString(c1.getColumnIndex(COLUMN_CONTACT_ID));
			bean.num = c1.getString(c1.getColumnIndex(COLUMN_NUMBER));
			bean.name = c1.getString(c1.getColumnIndex("display_name"));
			String temp = bean.name.substring(0, 1);
			if(temp.matches(reg_num)){
				bean.sort_key = "@";
			}else if(temp.matches(reg_word)){
				bean.sort_key = temp.toUpperCase();
			}else{
				try{
					bean.sort_key = PinyinHelper.toHanyuPinyinStringArray(temp.charAt(0))[0].substring(0, 1).toUpperCase();
				}catch (Exception e) {
					bean.sort_key = "@";
				}
			}
		}
		c1.close();
		return bean;
	}

	/**
	 * No MIME type filter is applied, so id, num and name come from whichever row of that raw
	 * contact the provider returns first. A new Contact with its fields unset is returned when the
	 * id has no rows.
	 */
	public Contact getContact(ContentResolver resolver, String index) {
		Contact bean = new Contact();

		Cursor c1 = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[] { COLUMN_NUMBER, COLUMN_RAW_CONTACT_ID,
						COLUMN_MIMETYPE, "display_name" }, "  "
						+ COLUMN_RAW_CONTACT_ID + " = ?",
				new String[] { index }, null);
		if (c1.moveToFirst()) {
			bean.id = c1.getString(c1.getColumnIndex(COLUMN_RAW_CONTACT_ID));
			bean.num = c1.getString(c1.getColumnIndex(COLUMN_NUMBER));
			bean.name = c1.getString(c1.getColumnIndex("display_name"));
			String temp = bean.name.substring(0, 1);
			if(temp.matches(reg_num)){
				bean.sort_key = "@";
			}else if(temp.matches(reg_word)){
				bean.sort_key = temp.toUpperCase();
			}else{
				try{
					bean.sort_key = PinyinHelper.toHanyuPinyinStringArray(temp.charAt(0))[0].substring(0, 1).toUpperCase();
				}catch (Exception e) {
					bean.sort_key = "@";
				}
			}			
		}
		c1.close();
		return bean;
	}

	/**
	 * The cache insert happens on a separate thread, after this method returns.
	 */
	public void insertTopOne(Context context) {
		insertContact(getContact(context.getContentResolver()));
	}

	/**
	 * Looks up the provider contact by the old name (first exact match, or "0" when none). In one
	 * batch it renames that contact's structured-name rows and, if the new number is non-blank,
	 * sets all its phone rows to that number as mobile. Returns false if applyBatch throws; the
	 * cached list is left unchanged.
	 */
	public boolean updateContact2(Contact contactOld, Contact contactNew){
		String id = getContactID(contactOld.getName());
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		        .withSelection(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID+"=? AND "
		        +ContactsContract.Data.MIMETYPE+"=?",
		        new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
		        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactNew.getName())
		        .build());
		if (!contactNew.num.trim().equals("")) {
			Log2.i("EditContactFragment", "-------hello" + contactNew.num);
	        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
	        .withSelection(ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=? AND "
	        +ContactsContract.Data.MIMETYPE+"=?",
	        new String[]{id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
	        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNew.num)
	        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
	        .build());
		}
        try{
        	context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }catch(Exception e){
        	return false;
        }
        return true;
	}
	
	/**
	 * Returns the id of the first contact whose display name equals name, or "0" when none matches
	 * or the query throws.
	 */
	public String getContactID(String name) {
		String id = "0";
		try {
			Cursor cur = context.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts.DISPLAY_NAME
							+ "=?", new String[] { name }, null);
			if (cur.moveToNext()) {
				id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			}
			cur.close();
		} catch (Exception e) {
			Log2.i(TAG, "获取cursor异常了");
		}
		return id;
	}

	/**
	 * Runs only when no contact has this display name and the name is not blank. It inserts an
	 * empty raw contact, then name, phone and email rows under that contact's id, each as a
	 * separate insert. Any exception is logged and stops the remaining inserts.
	 */
	public void addContact(Contact contact) {
		if (!getContactID(contact.getName()).equals("0")) {
			Log2.i(TAG, "已经有这个联系人了");
		} else {
			if (contact.getName().trim().equals(""))
				Log2.i(TAG, "联系人名字为空");
			else
				try {
					Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
					ContentResolver resolver = context.getContentResolver();
					ContentValues values = new ContentValues();
							long rawContactId = ContentUris.parseId(resolver.insert(uri, values));
					uri = Uri.parse("content://com.android.contacts/data");
					values.put(COLUMN_RAW_CONTACT_ID, rawContactId);
					values.put(COLUMN_MIMETYPE, MIMETYPE_STRING_NAME);
					values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getName());
					resolver.insert(uri, values);
					// The same ContentValues is reused, so it is cleared here to keep the previous
					// row's columns out of the next row.
					values.clear();
					values.put(COLUMN_RAW_CONTACT_ID, rawContactId);
					values.put(COLUMN_MIMETYPE, MIMETYPE_STRING_PHONE);
					values.put(COLUMN_NUMBER_TYPE, "2");
					values.put(COLUMN_NUMBER, contact.num);
					resolver.insert(uri, values);
					values.clear();
					values.put(COLUMN_RAW_CONTACT_ID, rawContactId);
					values.put(COLUMN_MIMETYPE, MIMETYPE_STRING_EMAIL);
					values.put(COLUMN_EMAIL_TYPE, "2");
					values.put(COLUMN_EMAIL, "");
					resolver.insert(uri, values);
				} catch (Exception e) {
					Log2.i(TAG, "yichang");
				}
		}
	}
}
