/*
 * Singleton that holds one shared call-log list in a static field.
 */
package com.dorvanor.tang.db;

import java.util.LinkedList;

public class CallsLogUtils {

	static CallsLogUtils logs = new CallsLogUtils();
	
	private CallsLogUtils(){}
	
	private static LinkedList<ContactBean> list = new LinkedList<ContactBean>();
	
	public static synchronized CallsLogUtils instance() {
		return logs;
	}
	
	
	public void setCallsLogs(LinkedList<ContactBean> li){
		// Stores the caller's list reference itself, not a copy.
		list = li;
	}
	
	public LinkedList<ContactBean> getCallsLogs(){
		// A null set earlier is replaced here by a new empty list.
		if(list == null){
			list = new LinkedList<ContactBean>();
		}
		
		return list;
	}
}
