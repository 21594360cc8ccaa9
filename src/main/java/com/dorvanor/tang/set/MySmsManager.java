/*
 * Sends an SMS through the platform SmsManager without any user interface, splitting long texts
 * into parts that are sent one by one.
 */
package com.dorvanor.tang.set;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.gsm.SmsManager;
import android.util.Log;

import java.util.ArrayList;

public class MySmsManager {
	Context context;

	public MySmsManager(Context context) {
		super();
		this.context = context;
	}

	/***
	 * 后台发送短信，不弹出提示
	 * */
	public void sendSMSforBackground(String content, String number) {
		// 获取短信管理器
		SmsManager smsManager = SmsManager.getDefault();
		// 拆分短信内容（手机短信长度限制）
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
		if (content.length() > 70) {
			int urlindex = content.indexOf("http://");
			String link = null;
			if (urlindex > -1) {
				// 截取网址
				link = content.substring(urlindex, content.length());
				// 截取短信内容
				content = content.substring(0, urlindex);
			}

			ArrayList<String> contents = smsManager.divideMessage(content);
			for (String msg : contents) {
				Log.v("TAG", "msg:" + msg);
				smsManager.sendTextMessage(number, null, msg, pi, null);
			}
			if (link != null) {
				ArrayList<String> linkParts = smsManager.divideMessage(link);
				for (String msg : linkParts) {
					Log.v("TAG", "msg:" + msg);
					smsManager.sendTextMessage(number, null, msg, pi, null);
				}
			}
		} else {
			smsManager.sendTextMessage(number, null, content, pi, null);
		}
	}
}
