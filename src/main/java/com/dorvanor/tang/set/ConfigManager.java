/*
 * Persists the shared UserConfig singleton's login fields, plus separate dial and receiver mode
 * integers, in the private preference file aicall_config. saveLogin and saveChangeNumber set phone
 * and password on the singleton, then write phone, uid, password and call type together through
 * saveConfig. readConfig copies the same four keys back. The two mode values live in the same file
 * but are read and written on their own, outside saveConfig and readConfig.
 */
package com.dorvanor.tang.set;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager {

	private SharedPreferences shared;
	private UserConfig config;

	public ConfigManager(Context context) {
		shared = context.getSharedPreferences("aicall_config", Context.MODE_PRIVATE);
		config = UserConfig.getInstance();
	}

	public SharedPreferences getShared() {
		return shared;
	}

	/**
	 * 保存用户信息，调用saveConfig一起保存用户信息到sharepreferenct
	 * 
	 * @param phone
	 * @param pwd
	 */
	protected void saveLogin(String phone, String pwd) {
		config.phone = phone;
		config.pwd = pwd;
		saveConfig();
	}

	protected void saveChangeNumber(String new_phone, String pwd) {
		config.phone = new_phone;
		config.pwd = pwd;
		saveConfig();
	}

	/**
	 * 保存用户信息
	 */
	public void saveConfig() {
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("phone", config.phone);
		editor.putString("uid", config.uid);
		editor.putString("pwd", config.pwd);
		editor.putString("calltype", config.callType);
		// commit writes synchronously on the calling thread and returns only once the file is
		// stored.
		editor.commit();
	}

	/**
	 * 读取用户信息
	 */
	public void readConfig() {
		config = UserConfig.getInstance();
		// Keys that were never saved read back as empty strings, not null.
		config.phone = shared.getString("phone", "");
		config.pwd = shared.getString("pwd", "");
		config.uid = shared.getString("uid", "");
		config.callType = shared.getString("calltype", "");
	}

	/**
	 * 读取用户当前选择的呼叫方式
	 */
	public String readCallType() {
		return shared.getString("calltype", "");
	}

	/**
	 * 保存用户呼叫方式设置
	 * 
	 * @param dialMode
	 *            选择的呼叫方式
	 */
	public void setDialMode(int dialMode) {
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("dialmode", dialMode);
		editor.commit();
	}

	/**
	 * 获取用户当前设置的呼叫方式
	 */
	public int getDialMode() {
		return shared.getInt("dialmode", 2);
	}

	/**
	 * 保存用户受话模式设置
	 * 
	 * @param receviermode
	 *            选择的受话模式
	 */
	public void setRecevierMode(int receviermode) {
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("receviermode", receviermode);
		editor.commit();
	}

	/**
	 * 获取用户当前设置的受话模式
	 */
	public int getRecevierMode() {
		return shared.getInt("receviermode", 1);
	}

}
