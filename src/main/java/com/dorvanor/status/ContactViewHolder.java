/*
 * Holds the views of one contact row in static fields, so all callers share a single set.
 */
package com.dorvanor.status;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContactViewHolder {
	public static TextView num;    
	public static TextView name;     
	public static TextView separator; 
	public static  ImageView friendStatus,icon;
	public static LinearLayout layout;


}
