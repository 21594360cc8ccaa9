/*
 * Handles pushed custom chat messages. Any other push action is ignored. Otherwise it takes the
 * sender's number from the JSON extras, stores the text as an unread received row in the chat
 * table and records the sender in misschat. It then asks the open chat screen to reload if it
 * shows that sender, and tells the chat list to refresh. Both screens are reached through their
 * static instance(), which is null when they are not shown.
 */
package com.dorvanor.jpushdemo;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.dorvanor.ChatListFragment;
import com.dorvanor.JChatroomFragment;
import com.dorvanor.tang.db.ChatMessageContent;
import com.dorvanor.tang.db.Sqlitedatabase;
import com.dorvanor.utils.Log2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 接收推送的自定义消息(聊天): 存入 jmessage, 记为未读, 正在和对方聊天时直接显示
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	// 附加字段里发送方号码的键, 与 pushapi.php 的 from 参数同名
	public static final String KEY_FROM = "from";
	// 收到消息的 way 值, 自己发出的是 "1"
	public static final String WAY_RECEIVED = "0";
	// 有未读消息的对方号码
	public static List<String> misschat = Collections
			.synchronizedList(new ArrayList<String>());

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			return;
		}
		Bundle bundle = intent.getExtras();
		String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String from;
		try {
			// A message with no extras or no "from" key throws here and is dropped before anything
			// is stored.
			from = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA))
					.getString(KEY_FROM);
		} catch (Exception e) {
			Log2.e(TAG, "推送消息没有发送方号码");
			return;
		}

		// Stored time uses the device clock and default locale, in the form year-month-day
		// hour:minute:second.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		ContentValues values = new ContentValues();
		values.put(ChatMessageContent.CONTENT_TYPE, "txt");
		values.put(ChatMessageContent.MSG_TYPE, "user");
		values.put(ChatMessageContent.CONTENT, content);
		values.put(ChatMessageContent.FROM, from);
		values.put(ChatMessageContent.TIME, formatter.format(new Date()));
		values.put(ChatMessageContent.WAY, WAY_RECEIVED);
		values.put(ChatMessageContent.READ, "0");
		values.put(ChatMessageContent.TITLE, bundle.getString(JPushInterface.EXTRA_TITLE));
		values.put(ChatMessageContent.CORVER, "");
		values.put(ChatMessageContent.URL, "");
		// Each message gets its own helper, closed right after the insert, so the receiver keeps
		// no database open.
		Sqlitedatabase db = new Sqlitedatabase(context);
		boolean saved = db.save(ChatMessageContent.TABLENAME, values);
		db.closeConnection();
		// On a failed insert the sender is not marked unread and no screen is refreshed.
		if (!saved) {
			Log2.e(TAG, "保存推送消息失败");
			return;
		}

		// Keeps one entry per sender however many messages arrive.
		if (!misschat.contains(from)) {
			misschat.add(from);
		}
		JChatroomFragment chat = JChatroomFragment.instance();
		if (chat != null && from.equals(chat.phone)) {
			chat.querymessage();// 显示后从 misschat 去掉
		}
		ChatListFragment list = ChatListFragment.instance();
		if (list != null) {
			list.refresh();
		}
	}
}
