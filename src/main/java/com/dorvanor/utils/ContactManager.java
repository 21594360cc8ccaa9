/*
 * Reads phone contacts through the app's ContentResolver, using a single instance built from the
 * first context it receives. getALLContacts queries the phone-number data table and turns each row
 * into a Contact holding an id, a number and a name. A person with two numbers therefore appears
 * twice, under the same contact_id. queryContacts walks the contacts table, finds a raw contact
 * for each entry, then reads that raw contact's phone numbers and types into local variables.
 */
package com.dorvanor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import com.dorvanor.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactManager {
	
	/**
	 * Replaced with a fresh list on each getALLContacts call, so a list returned earlier is not
	 * changed by later calls.
	 */
	private List<Contact> list=new ArrayList<Contact>();
	
	
	private Contact contact=new Contact();
	
	private ContentResolver resolver;
	private Uri uri;
	private Context context;
	
	private ContactManager(Context context){
		this.context=context;
		resolver=context.getContentResolver();
		uri=Uri.parse("content://com.android.contacts/contacts");
	}
	
	private static ContactManager mManager;
	
	
	/**
	 * The context from the first call is kept for the life of the instance; contexts passed on
	 * later calls are ignored.
	 */
	public static ContactManager getInstance(Context context){
		if (mManager==null) {
			mManager=new ContactManager(context);
		}
		return mManager;
	}
	
	/**
	 * 获取所有联系人
	 * @return
	 */
	public List<Contact> getALLContacts(){
		//得到所有联系人电话号码的游标
		Cursor mCursor=resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,null);
		list=new ArrayList<Contact>();
		while(mCursor.moveToNext()){
			contact=new Contact();
			// "contact_id", "data1" and "display_name" are the raw column names behind the phone
			// data view's contact id, number and display name.
			contact.id=mCursor.getString(mCursor.getColumnIndex("contact_id"));
			contact.num=mCursor.getString(mCursor.getColumnIndex("data1"));
			contact.name=mCursor.getString(mCursor.getColumnIndex("display_name"));
			list.add(contact);
		}
		// Closed before returning, so the Contact objects hold copies of the strings rather than
		// cursor positions.
		mCursor.close();
       return list;
}
	
	
	
	
	private void queryContacts() {
	    Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, // 系统定义的
	    // Contacts
	    // 的URI
	            null, // String[] projection, 定义返回的列，null将返回全部的列
	            null, // String where, 查询条件
	            null, // String[] selectionArgs, 查询条件的参数
	            null); // sortOrder, 排序
	    // 判断游标是否有数据
	    if (c.getCount() > 0) {
	        // 遍历游标
	        while (c.moveToNext()) {
	            String contactId = c.getString(c
	                    .getColumnIndex(ContactsContract.Contacts._ID));
	            String rawContactId = "";
	            // Looks up a raw contact whose own _ID equals the contact id. If none matches,
	            // rawContactId stays "" and the phone query below returns no rows.
	            Cursor rawContactCur = resolver.query(
	                    ContactsContract.RawContacts.CONTENT_URI,
	                    null,
	                    ContactsContract.RawContacts._ID + "=?",
	                    new String[] { contactId }, null);
	            if (rawContactCur.moveToFirst()) {
	                rawContactId = rawContactCur.getString(rawContactCur
	                        .getColumnIndex(ContactsContract.RawContacts._ID));// 取得rawContactId
	            }
	            rawContactCur.close();
	            
	            // 判断此联系人是否有电话号码
	            if (Integer
	                    .parseInt(c.getString(c
	                            .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
	                // 根据rawContactId从Phone表中查询出电话号码（可能有多条，即，可能有多个电话号码）
	                Cursor phones = resolver.query(
	                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                        null,
	                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?",
	                        new String[] { rawContactId }, null);
	                // 遍历搜索到的电话号码
	                while (phones.moveToNext()) {
	                    // The number and type are read into locals only; nothing is kept once the
	                    // loop moves on.
	                    String phoneNumber = phones.getString(phones
	                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	                    String phoneType = phones.getString(phones
	                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	                    // phoneType有以下几种Type Home， Mobile，Work，Work Fax， Fax
	                }
	                phones.close();
	            } 
	        }
	        c.close();
	    }
	}
	
}
