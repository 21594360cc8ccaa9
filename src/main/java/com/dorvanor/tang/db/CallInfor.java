/*
 * Merges contact entries and call-log beans into one CallInfor per phone number, then filters them
 * by a substring of the number. getAll builds the merged list. getCallInfor runs getAll and then
 * the filter, youdiannan applies the same filter to a list that is already merged, and
 * newgetCallInfor returns a fresh ArrayList copy of getAll's result.
 */
package com.dorvanor.tang.db;

import com.dorvanor.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CallInfor {
	public String name;
	public String num;
	public String uri;
	
	public CallInfor(String name, String num,String uri) {
		this.name = name;
		this.num = num;
		this.uri = uri;
	}
	
	public CallInfor() {

	}


	/**
	 * Keeps numbers that contain diannan and start with 1 or 0. Example: with diannan "138",
	 * "13812345" is kept, while "86138" contains it but starts with 8 and is dropped.
	 */
	public List<CallInfor> getCallInfor(List<Contact> contasts, LinkedList<ContactBean> list, String diannan){
		List<CallInfor> listinfor = getAll(contasts, list); //所有的联系人和通话记录的号码集合
		List<CallInfor> newlist = new ArrayList<CallInfor>();
		
		for(CallInfor infor : listinfor){ //遍历所有的电话
			if(infor.num.indexOf(diannan) > -1){//方法如果是-1就是不包含，大于-1到0，1，2，3  .......  就是包含
				if(infor.num.startsWith("1") || infor.num.startsWith("0")){ //手机。座机
					newlist.add(infor);
				}
			}
		}
		return newlist;
	}
	
	
	//返回一个新的集合 
	public List<CallInfor> newgetCallInfor(List<Contact> contasts, LinkedList<ContactBean> list){
		List<CallInfor> sumnew = getAll(contasts, list); //所有的联系人和通话记录的号码集合
		List<CallInfor> newlist = new ArrayList<CallInfor>();
		
		for(CallInfor infor : sumnew){ 
			newlist.add(infor);
		}
		return newlist;
	}
	
	
	/**
	 * Uses the same test as getCallInfor but skips the merge, so callers can filter one merged
	 * list many times without rebuilding it.
	 */
	public List<CallInfor> youdiannan(List<CallInfor> sum, String diannan){
		List<CallInfor> newlist = new ArrayList<CallInfor>();
		
		for(CallInfor infor : sum){ //遍历所有的电话
			if(infor.num.indexOf(diannan) > -1){//方法如果是-1就是不包含，大于-1到0，1，2，3  .......  就是包含
				if(infor.num.startsWith("1") || infor.num.startsWith("0")){ //手机。座机
					newlist.add(infor);
				}
			}
		}
		return newlist;
	}
 
	/**
	 * 获取所有电话和联系人
	 * @param contasts 
	 * @param list 
	 */
	public List<CallInfor> getAll(List<Contact> contasts, LinkedList<ContactBean> list) {
		// Keyed by number, so each number appears once in the result.
		Map<String, CallInfor> map = new HashMap<String, CallInfor>();//号码重复
		List<CallInfor> inforlist = new ArrayList<CallInfor>();//返回结果
		for(Contact contast : contasts){
			CallInfor infor = new CallInfor();
			infor.name = contast.name;
			infor.num = contast.num;
			map.put(contast.num, infor);
		}
		// Call-log beans are put after contacts, so when a number appears in both, the call-log
		// name replaces the contact name.
		for(ContactBean bean : list){
			CallInfor infor = new CallInfor();
			infor.name = bean.contactName;
			infor.num = bean.contactNumber;
			map.put(infor.num, infor);
		}
		//循环目的是去重
		for(Map.Entry<String, CallInfor> entry : map.entrySet()){
			inforlist.add(entry.getValue());
		}
		return inforlist;
	}
	
 
	
}
