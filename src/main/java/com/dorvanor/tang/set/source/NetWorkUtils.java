/*
 * Checks the active network's state through ConnectivityManager. isNetWorkAvailable needs only a
 * connected active network. The mobile and Wi-Fi checks also require the CONNECTED state and a
 * matching type, by name or by constant. A null active network makes each method return false, and
 * the context must not be null.
 */
package com.dorvanor.tang.set.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {

	/**
	 * 判断当前是否有活动网络
	 */
	public static boolean isNetWorkAvailable(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkINfo = conn.getActiveNetworkInfo();
		if (networkINfo != null && networkINfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * 判断当前网络是否是已连接的移动网络
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isGprsAvailable(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkINfo = conn.getActiveNetworkInfo();
		// Either test passes: the type name compared after toUpperCase, so "mobile" matches, or
		// the TYPE_MOBILE constant.
		if (networkINfo != null
				&& networkINfo.getState() == NetworkInfo.State.CONNECTED
				&& (networkINfo.getTypeName().toUpperCase().equals("MOBILE") || networkINfo
						.getType() == ConnectivityManager.TYPE_MOBILE)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断当前网络是否是已连接的WIFI
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isWifiAvailable(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkINfo = conn.getActiveNetworkInfo();
		if (networkINfo != null
				&& networkINfo.getState() == NetworkInfo.State.CONNECTED
				&& (networkINfo.getTypeName().toUpperCase().equals("WIFI") || networkINfo
						.getType() == ConnectivityManager.TYPE_WIFI)) {
			return true;
		} else {
			return false;
		}
	}
}
