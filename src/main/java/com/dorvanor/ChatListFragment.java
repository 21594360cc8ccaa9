/*
 * Shows one row per conversation peer, built from the newest stored chat message of each sender,
 * and opens the chat page for a tapped row or a typed number. refresh reads the rows into chats,
 * and the inner adapter renders them with contact names from ContactDB, a day-relative time from
 * showTime and an unread badge driven by MyReceiver.misschat. The static instance is set only
 * between onResume and onPause, so instance() yields null whenever the page is not in front.
 */
package com.dorvanor;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.jpushdemo.MyReceiver;
import com.dorvanor.tang.db.ChatMessageContent;
import com.dorvanor.tang.db.ContactDB;
import com.dorvanor.tang.db.Sqlitedatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 底部"信息": 每个对方一行(最后一条消息和时间, 未读标记), 输入号码发起会话
 */
public class ChatListFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static ChatListFragment instance;
	private LayoutInflater mInflater;
	private ListView chatList;
	private TextView noChatHistory;
	private EditText newFastChat;
	private ChatListAdapter adapter;
	// 每行: 对方号码, 最后一条消息, 时间
	private List<String[]> chats = new ArrayList<String[]>();

	public static ChatListFragment instance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for the adapter, which inflates its rows with it.
		mInflater = inflater;
		View view = inflater.inflate(R.layout.chatlist, container, false);
		chatList = (ListView) view.findViewById(R.id.chatList);
		noChatHistory = (TextView) view.findViewById(R.id.noChatHistory);
		newFastChat = (EditText) view.findViewById(R.id.newFastChat);
		view.findViewById(R.id.newDiscussion).setOnClickListener(this);
		adapter = new ChatListAdapter();
		chatList.setAdapter(adapter);
		chatList.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.CHATLIST);
		}
		refresh();
	}

	@Override
	public void onPause() {
		instance = null;
		super.onPause();
	}

	/** 重新读取会话列表, 在主线程调用 */
	public void refresh() {
		// Cleared first so that a refresh replaces the list instead of appending duplicates.
		chats.clear();
		Sqlitedatabase db = new Sqlitedatabase(getActivity());
		// The subquery picks the largest msg_id for each FROM value, so each peer contributes one
		// row holding its latest message. Ordering by msg_id DESC puts the most recently active
		// peer first. The query runs synchronously on the calling thread.
		Cursor cursor = db.find("SELECT " + ChatMessageContent.FROM + ","
				+ ChatMessageContent.CONTENT + "," + ChatMessageContent.TIME
				+ " FROM " + ChatMessageContent.TABLENAME
				+ " WHERE msg_id IN (SELECT MAX(msg_id) FROM "
				+ ChatMessageContent.TABLENAME + " GROUP BY "
				+ ChatMessageContent.FROM + ") ORDER BY msg_id DESC", null);
		while (cursor.moveToNext()) {
			chats.add(new String[] { cursor.getString(0), cursor.getString(1),
					cursor.getString(2) });
		}
		cursor.close();
		// Each refresh opens a fresh connection and closes it here, once the cursor is drained.
		db.closeConnection();
		// An empty result shows the no-history hint in place of the list.
		noChatHistory.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	private void openChat(String phone) {
		Bundle bundle = new Bundle();
		bundle.putString("name", phone);
		// The number travels under the "name" key and the ContactDB display name under "num".
		bundle.putString("num", ContactDB.Instance().getName(phone));
		LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.CHAT,
				bundle);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newDiscussion:
			String phone = newFastChat.getText().toString().trim();
			if (phone.length() == 0) {
				Toast.makeText(getActivity(), "请输入号码", Toast.LENGTH_SHORT).show();
			} else {
				// The field is cleared before navigating, so the number is not left behind when
				// the user comes back.
				newFastChat.setText(null);
				openChat(phone);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes chats directly; column 0 is the peer number.
		openChat(chats.get(position)[0]);
	}

	// 今天只显示时间, 昨天/前天加前缀, 更早显示日期
	private static String showTime(String time) {
		// Expects a stamp that starts with "yyyy-MM-dd", then one separator, then "HH:mm...":
		// characters 0–9 are the date and everything from 11 on is the time. A same-day stamp
		// returns its whole time part. Yesterday's stamp gives "昨天" plus characters 11–15 (HH:mm),
		// so a stamp shorter than 16 characters throws there.
		String day = time.substring(0, 10);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Calendar c = Calendar.getInstance();
		// Today is taken from the device clock in the default time zone.
		if (day.equals(df.format(c.getTime()))) {
			return time.substring(11);
		}
		// The same Calendar steps back one day at a time, first to yesterday and then to the day
		// before; anything older falls through to the bare date.
		c.add(Calendar.DAY_OF_MONTH, -1);
		if (day.equals(df.format(c.getTime()))) {
			return "昨天" + time.substring(11, 16);
		}
		c.add(Calendar.DAY_OF_MONTH, -1);
		if (day.equals(df.format(c.getTime()))) {
			return "前天" + time.substring(11, 16);
		}
		return day;
	}

	class ChatListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chats.size();
		}

		@Override
		public Object getItem(int position) {
			return chats.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row whenever the ListView supplies one.
			View view = convertView != null ? convertView : mInflater.inflate(
					R.layout.chatlist_cell, parent, false);
			String[] chat = chats.get(position);
			((TextView) view.findViewById(R.id.sipUri)).setText(ContactDB
					.Instance().getName(chat[0]));
			((TextView) view.findViewById(R.id.lastMessage)).setText(chat[1]);
			((TextView) view.findViewById(R.id.dateAndTime)).setText(showTime(chat[2]));
			// The badge is re-evaluated on every bind from MyReceiver.misschat, so a refresh or a
			// scroll picks up a changed unread state.
			view.findViewById(R.id.unreadMessages).setVisibility(
					MyReceiver.misschat.contains(chat[0]) ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
