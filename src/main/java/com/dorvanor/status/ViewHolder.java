/*
 * Holds four text views and one image view in static fields, so every caller shares one set.
 */
package com.dorvanor.status;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	public static TextView name;     
	public static TextView content; 
	public static TextView time;    
	public static TextView unreadchat;  
	public static  ImageView  head;

}
