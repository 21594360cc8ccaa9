/*
 * Reads, groups, inserts and deletes Android call-log rows, and looks up contact data, all through
 * the context's content resolver. getCallsLog queries CallLog.Calls newest first and folds the
 * rows into one ContactBean per number, each bean carrying its MyCallsLog entries; getMissLogs and
 * getAllCallsLog are filters over it. getContact, queryName, queryNumber and getPic read
 * ContactsContract data. The class extends ContentResolver, but every query goes to
 * context.getContentResolver(), and its own provider hooks only throw.
 */
package com.dorvanor.tang.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 最近通话记录增删改查
 **/

public class CallsLogDB extends ContentResolver {
	/**
	 * Used for every resolver call and for the toast in deleteNumAll.
	 */
	private Context context;
	
	// 构造方法
	public CallsLogDB(Context context) {
		super(context);
		this.context = context;
	}

	

	/**
	 * 获得通话记录
	 * @param where 查询条件，全部通话记录为null
	 * @param arg  查询条件参数
	 */
	public synchronized LinkedList<ContactBean> getCallsLog(String where, String[] arg) {
		// Sorting by "date desc" puts each number's newest row first; a null where returns every
		// row.
		Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { "_id", "number", "name", "date", "duration", "type" }, where, arg, "date desc  ");

		LinkedList<ContactBean> list = new LinkedList<ContactBean>();
		Map<String, ContactBean> map = new HashMap<String, ContactBean>();
		while (c.moveToNext()) {
			String number = c.getString(c.getColumnIndex("number"));
			// Stripping "+" lets "+86123" and "86123" group under one key.
			number = number.replace("+", "");
			MyCallsLog my = new MyCallsLog();
			String name = c.getString(c.getColumnIndex("name"));
			// A null or empty cached name falls back to the number, also stripped of "+".
			if(name == null || name.equals("")){
				name = c.getString(c.getColumnIndex("number"));
				name = name.replace("+", "");
			}
			
			// A missing date becomes 0, and a missing or empty duration becomes 0, which
			// Common.getTime turns into its not-connected label.
			long date = 0;
			String dateString = c.getString(c.getColumnIndex("date"));
			if (dateString == null) {
				date = 0;
			} else {
				date = Long.parseLong(c.getString(c.getColumnIndex("date")));
			}
			long duration = 0;  
			String duString = c.getString(c.getColumnIndex("duration"));
			if (duString == null || duString.equals("")) {
				duration = 0;
			} else {
				duration = Long.parseLong(c.getString(c.getColumnIndex("duration")));
			}
			
			 // The entry is built before the "-1" replacement below, so it keeps the raw number;
			 // Common formats the day, clock time and duration, and sets the today flag.
			 my = new MyCallsLog(c.getInt(c.getColumnIndex("_id")),number,Common.getDate(date),Common.getTimeMinute(date),Common.getTime(duration),name,c.getInt(c.getColumnIndex("type")),Common.getTimeToday(date));

			 // Every "-1" number is mapped to one fixed label, so all such rows share one bean;
			 // the name check on "-2" runs only when the number is not "-1".
			 if("-1".equals(number)){
				 number = "未知号码";
			 }
			 else if("-2".equals(name)){
				 name = "未知号码";
			 }
			 
			// The first row seen for a number creates its bean, so the list is ordered by each
			// number's newest call. Example: rows 86123, 10086, 86123 give two beans, and the
			// first holds two entries.
			if(map.get(number) == null){
				ContactBean bean = new ContactBean();
				 if("-1".equals(name)){
					 name = "未知号码";
				 }
				 else if("-2".equals(name)){
					 name = "未知号码";
				 }
				 
				 bean.contactName = name;
				 bean.contactNumber= number;
				 bean.list.add(my);
				 
				map.put(number, bean);
				list.add(bean);
			}
			else{ 
				// Later rows are appended, so each bean's list runs newest to oldest.
				ContactBean myBean = map.get(number);
				myBean.list.add(my);
				int indexs = list.indexOf(myBean);
				
				list.set(indexs, myBean);
				map.put(number, myBean);
			}
			
		}
		c.close();
		return list;
	}

	/**
	 * Name and number default to TelNumber. If a row's data1 matches exactly, the first such row
	 * fills in the id, display name and photo id; with no match, the defaults stay.
	 */
	public ContactBean getContact(String TelNumber) {
		ContactBean bean = new ContactBean();
		bean.contactName = TelNumber;
		bean.contactNumber = TelNumber;
		Cursor c2 = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_ID }, " data1 = ?", new String[] { TelNumber }, null);
		while (c2.moveToNext()) {
			String phoneNumber = c2.getString(c2.getColumnIndex(ContactsContract.Data.DATA1));
			// The comparison is plain string equality, so a stored number with different spacing
			// or prefix does not match.
			if (TelNumber.equals(phoneNumber)) {
				bean.contactId = c2.getString(c2.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				bean.contactName = c2.getString(c2.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				bean.contactPhotoId = c2.getString(c2.getColumnIndex(ContactsContract.Data.PHOTO_ID));
				break;
			}
		}
		c2.close();
		return bean;
	}

	
	/**
	 * Returns phone when no structured-name row exists.
	 */
	public String queryName(String contactid, String phone) {
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = { ContactsContract.Data.DATA1 };
		// Returns data1 of the first structured-name row for the contact; the cursor is closed on
		// both branches.
		String selection = ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/name' and " + ContactsContract.Data.CONTACT_ID + " = ?";
		String[] selectionArgs = { contactid };
		String sortOrder = null;
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

		if (cursor.moveToFirst()) {
			String result = cursor.getString(0);
			cursor.close();
			return result;
		} else {
			cursor.close();
			return phone;
		}
	}

	public String queryNumber(String contactid) {
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = { ContactsContract.Data.DATA1 };
		// Returns the first phone row's data1, or null when the contact has no phone row.
		String selection = ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/phone_v2' and " + ContactsContract.Data.CONTACT_ID + " = ?";
		String[] selectionArgs = { contactid };
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

		if (cursor.moveToFirst()) {
			String result = cursor.getString(0);
			cursor.close();
			return result;
		} else {
			cursor.close();
			return null;
		}
	}

	/**
	 * 插入记录
	 */
	public long insert(String[] key, String[] value) {
		ContentValues values = new ContentValues();
		// Keys and values are paired by index, so key must be at least as long as value. Null
		// values are skipped. date, duration, type and numbertype are parsed as long, so a
		// non-numeric value throws before any insert.
		for (int i = 0; i < value.length; i++) {
			if (value[i] != null) {
				if ("date".equals(key[i]) || "duration".equals(key[i]) || "type".equals(key[i]) || "numbertype".equals(key[i])) {
					values.put(key[i], Long.parseLong(value[i]));
				} else {
					values.put(key[i], value[i]);
				}
			}
		}
		
		Log.w("adsfagasdghqwytw",values.toString());

		long _ID = 0;
		if (values != null) {
			Uri uri = CallLog.Calls.CONTENT_URI;
			ContentResolver contentResolver = context.getContentResolver();
			if (uri != null && contentResolver != null) {
				try {
					// A provider failure is caught and logged; _ID stays 0 in that case.
					uri = context.getContentResolver().insert(uri, values);
					_ID = ContentUris.parseId(uri);
				} catch (Exception e) {
					Log.e("insert这里有错误", "++++++++++++++++++");
				}
			}

			// _ID stays 0 when the insert failed, so this method returns -1.
			if (_ID != 0) {
				return _ID;
			}
		}
		return -1l;
	}

	public long insert2(String[] key, String[] value) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < value.length; i++) {
			// Maps values like insert but without the null skip or the catch, so parse and
			// provider errors reach the caller.
			if ("date".equals(key[i]) || "duration".equals(key[i]) || "type".equals(key[i]) || "numbertype".equals(key[i])) {
				values.put(key[i], Long.parseLong(value[i]));
			} else {
				values.put(key[i], value[i]);
			}
		}

		if (values != null) {
			Uri uri = context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			return ContentUris.parseId(uri);
		}
		return -1l;

	}

	/**
	 * 删除通话记录
	 * @param where
	 * @param arg
	 * @return 删除的条数
	 */
	public long delete(String where, String[] arg) {
		ContentResolver resolver = context.getContentResolver();
		// Returns the number of rows the provider reports as deleted.
		return resolver.delete(CallLog.Calls.CONTENT_URI, where, arg);
	}

	/**
	 * 获取所有未接的电话
	 */
	public LinkedList<ContactBean> getMissLogs() {
	 	// MISSED_TYPE is turned into a string so it can serve as the selection argument.
	 	return getCallsLog("type = ?", new String[] {CallLog.Calls.MISSED_TYPE+""});
	}

	/**
	 * 获取所有通话记录
	 */
	public LinkedList<ContactBean> getAllCallsLog() {
		return getCallsLog(null, null);
	}

	
	/**
	 * 获取头像
	 * 
	 * @param photoID 联系人的uri
	 * @return
	 */
	public Bitmap getPic(String photoID) {
		Uri uri = Uri.parse(photoID);
		// An error while closing the stream is ignored, and the decoded bitmap is still returned.
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		try {
			if (input != null) input.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	public void deleteNull() {
		ContentResolver cr = context.getContentResolver();
		int id = 0;
		// 首先找到要删除的那条记录的id
		Cursor cse = cr.query(CallLog.Calls.CONTENT_URI, new String[] { "_id" },
				"number=? and (type=1 or type=3)", new String[] { "" }, "_id desc limit 1");
		if (cse.moveToNext()) {
			id = cse.getInt(0);
			cr.delete(CallLog.Calls.CONTENT_URI, "_id=?", new String[] { id
					+ "" });
		}
		cse.close();
	}

	// 删除指定号码的通话记录
	public boolean deleteNumAll(String number) {
		boolean isDelete = false;
		ContentResolver cr = context.getContentResolver();
		// Matches the stored number exactly; when no row is deleted, shows a toast and returns
		// false.
		int dele = cr.delete(CallLog.Calls.CONTENT_URI, "number=?",
				new String[] { number });
		if (dele > 0) {
			isDelete = true;
		}
		if (!isDelete) {
			Toast.makeText(context, "删除失败,请添加删除权限", Toast.LENGTH_SHORT).show();
			return false;
		}
		return isDelete;
	}

	/**
	 * These hooks satisfy ContentResolver and throw if called; this class's own methods never
	 * reach them, because they use the context's resolver.
	 */
	protected IContentProvider acquireProvider(Context ctx, String name) {
		throw new AbstractMethodError();
	}

	protected IContentProvider acquireUnstableProvider(Context ctx, String name) {
		throw new AbstractMethodError();
	}

	public boolean releaseProvider(IContentProvider provider) {
		throw new AbstractMethodError();
	}

	public boolean releaseUnstableProvider(IContentProvider icp) {
		throw new AbstractMethodError();
	}

	public void unstableProviderDied(IContentProvider icp) {
		throw new AbstractMethodError();
	}
}
