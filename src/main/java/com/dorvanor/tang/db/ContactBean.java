/*
 * Serializable holder for one contact or one call-log number; getCallsLog fills name and number
 * and appends that number's MyCallsLog entries, newest first.
 */
package com.dorvanor.tang.db;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactBean implements Serializable{

	private static final long serialVersionUID = -2138532463915236715L;
	public String contactId;
	public String contactName;
	public String contactPhotoId;
	public String contactPhotoPath;
	public String contactMimeType;
	public String contactNumber;
	public String contactSortKey;
	public Bitmap contactPhotoBitmap;

	public List<MyCallsLog> list = new ArrayList<MyCallsLog>();
}
