/*
 * Shared helpers for the rest of the db code. They format call-log dates and durations, build the
 * A–Z index list, sort contacts by sort key with a first-position index per letter, read a raw
 * resource into bytes, and read one property. CallsLogDB.getCallsLog calls getDate, getTimeMinute,
 * getTime(long) and getTimeToday for every row. The two SimpleDateFormat fields are static
 * instances shared by all callers.
 */
package com.dorvanor.tang.db;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorvanor.Contact;
import com.dorvanor.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Common {

	
	/**
	 * 号码
	 */
	public static final String reg_num = "^[0-9]$";
	public static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";

	
	/**
	 * Filled by getABC.
	 */
	public static List<String> abc_list = new ArrayList<String>();

	/**
	 * 断开连接
	 */
	public static final String SERVICE_PHONE_ACTION = "SERVICE_PHONE_ACTION";

	/**
	 * 手机端广播修改页面
	 */
	public static final String SOCHANGE_ACTION = "ACTION_SOCHANGE";
	/**
	 * 修改页面成功的广播
	 */
	public static final String SOCHANGE_ACTION_SUCCESS = "SOCHANGE_ACTION_SUCCESS";



	/**
	 * Month and day only, with no year.
	 */
	static SimpleDateFormat dayFormat = new SimpleDateFormat("MM月dd日");
	static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	@SuppressLint("SimpleDateFormat")
	public static String getDate(long date) {
		return dayFormat.format(new Date(date));
	}
	

	public static String getTimeMinute(long date) {
		return timeFormat.format(new Date(date));
	}
	

	/**
	 * True when the date and the current time format to the same month-day string.
	 */
	public static boolean getTimeToday(long date) {
		String d1 = dayFormat.format(new Date(date));
		String d2 = dayFormat.format(new Date());
		if (d1.equals(d2)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" and returns only month and day; if parsing fails, it returns an
	 * empty string.
	 */
	public static String getTime(String time) {
		try {
		    Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
		    time = new SimpleDateFormat("MM月dd日").format(d);
		} catch (ParseException e) {
		    e.printStackTrace();
		    time = "";
		}
		
		return time;
	}
	

	/**
	 * Same as getTime(String), but the output keeps the year; if parsing fails, it returns an
	 * empty string.
	 */
	public static String getTimeYear(String time) {
		try {
		    Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
		    time = new SimpleDateFormat("yyyy年MM月dd日").format(d);
		} catch (ParseException e) {
		    e.printStackTrace();
		    time = "";
		}
		
		return time;
	}

	/**
	 * 把通话秒数格式化成时分秒
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTime(long time) {

		String h ="";
		String m ="";
		String s ="";
		
		
		// Splits seconds into parts. Example: 3725 gives 1 h, 2 min, 5 s, shown as "01时02分05秒"; 65
		// gives "01分05秒", because zero hours are left out.
		Long ss = time % 60;
		Long mm = (time / 60) % 60;
		Long hh = (time / 60) / 60;

		if (hh == 0) {
			h = "00";
		} else {
			if (hh > 0 && hh < 10) {
				h = "0" + hh;
			} else {
				h = "" + hh;
			}
		}

		if (mm == 0) {
			m = "00";
		} else {
			if (mm > 0 && mm < 10) {
				m = "0" + mm;
			} else {
				m = "" + mm;
			}
		}

		if (ss == 0) {
			s = "00";
		} else {
			if (ss > 0 && ss < 10) {
				s = "0" + ss;
			} else {
				s = "" + ss;
			}
		}

		// When all three parts are "00", it returns the fixed not-connected label instead of a
		// time.
		return h.equals("00") ? (m.equals("00") ? (s.equals("00") ? "未接通" : s + "秒") : m + "分" + s + "秒") : (h + "时" + m + "分" + s + "秒");
	}
	
	
	/**
	 * Appends "#" and then A to Z, one entry per character, 27 in all.
	 */
	public static List<String> getABC(){
		
		String ABC="#ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 
		
		for(int i=0;i<ABC.length();i++){
			abc_list.add(ABC.substring(i, i+1));
		}
		
		return abc_list;
	}
	public static List<String> abc_list_1 = new ArrayList<String>();
	/**
	 * Like getABC but without "#", appending to abc_list_1.
	 */
	public List<String> getABC_1(){
		
		String ABC="ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 
		
		for(int i=0;i<ABC.length();i++){
			abc_list_1.add(ABC.substring(i, i+1));
		}
		
		return abc_list_1;
	}
	
	@SuppressLint("DefaultLocale")
	public Object[] getContactAbc(List<Contact> contasts){
		List<String> listKey = new LinkedList<String>();
		Map<String, Integer> mapIndex = new HashMap<String, Integer>();
		Contact[] array = new Contact[contasts.size()];
		for(int i=0;i<contasts.size();i++){
			array[i] = contasts.get(i);
		}
		// Sorts a copy, so the order of the contasts list is left unchanged.
		Arrays.sort(array, new Comp());
		int pos = 0;
		for ( Contact item : array) {
			listKey.add(item.sort_key);
			 
			String key = item.sort_key;
			// The keys "@" and any single digit go under "#", and other keys are uppercased;
			// mapIndex keeps only the first position of each key. Example: sorted keys "1", "B",
			// "b" give {"#":0, "B":1}.
			if ("@".equals(key) || key.matches(Common.reg_num) || (key == null)){
				key = "#";
			}else{
				key = key.toUpperCase();
			}
			if (!mapIndex.containsKey(key)) {
				mapIndex.put(key, pos );
			}
			pos++;
		}
 		List<Contact> listValue = Arrays.asList(array);
		
		// Callers must cast by position: key list, index map, then sorted contacts.
		return new Object[]{listKey, mapIndex, listValue};
	}

	
	 /**
	  * Compares sort_key with String.compareTo, which is case-sensitive, so "B" sorts before "a".
	  */
	 static class Comp implements Comparator{

		@Override
		public int compare(Object lhs, Object rhs) {
			String a = ((Contact)lhs).sort_key;
			String b = ((Contact)rhs).sort_key;
			return a.compareTo(b);
		}
		 
	}

	/**
	 * Read the raw resource aicall into a byte[]; fileUrl must not be null
	 * 
	 * @param fileUrl
	 * @return
	 */
	public byte[] getByteArrayFromFile(String fileUrl, Context context) {
		byte[] byteArrayData = null;
		if (fileUrl != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
		    // Always opens R.raw.aicall; fileUrl only has to be non-null.
		    InputStream is = context.getResources().openRawResource(R.raw.aicall);
			DataInputStream dis = null;
			try {
				if (is !=null) {
					dis = new DataInputStream(is);
				} else {
					return byteArrayData;
				}
				byte ch;
				int intch;
				// Copies one byte at a time until read returns -1.
				while (true) {
					intch = dis.read();
					if (intch == -1) {
						break;
					} else {
						ch = (byte)intch;
						dos.writeByte(ch);
					}
				}
				byteArrayData = baos.toByteArray();
				return byteArrayData;
			} catch (Exception ex) {
				return byteArrayData;
			} finally {
				if (null != dis) {
					try {
						dis.close();
					} catch (Exception ex) {
					}
				}
				if (null != dos) {
					try {
						dos.close();
					} catch (Exception ex) {
					}
				}
				if (null != baos) {
					try {
						baos.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		return byteArrayData;
	}
	
//	获取properties配置文件
	public static String getValueForPro(InputStream is, String key){
		// Returns null when the key is absent or loading fails; the stream is left open for the
		// caller to close.
		Properties props = new Properties();
		String value = null;
		try {
			props.load(is);
			value = props.getProperty(key);

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return value;
	}
}
