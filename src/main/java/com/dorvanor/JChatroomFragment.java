/*
 * Shows one contact's chat history from the local jmessage table and sends new text messages to
 * that contact. querymessage reads the contact's rows on a background thread into msglist, then
 * posts message 1 to the handler, so showmessage rebuilds the bubbles on the UI thread. Sending
 * writes the row locally through insert, which re-runs the query, and then havechat pushes the
 * text over HTTP on another thread. The handler, msglist, the db field and the content field are
 * shared between these threads.
 */
package com.dorvanor;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.jpushdemo.MyReceiver;
import com.dorvanor.tang.db.ChatMessageContent;
import com.dorvanor.tang.db.MessageLog;
import com.dorvanor.tang.db.Sqlitedatabase;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.source.NetWorkUtils;
import com.dorvanor.ui.Chatdetel;
import com.dorvanor.utils.Log2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class JChatroomFragment extends Fragment implements View.OnClickListener {
	private EditText message;
	private TextView sendMessage;
	private ScrollView messagesScrollView;
	/**
	 * Only the last showCount rows of msglist are added here. Each call to showmessage empties it
	 * first and then refills it.
	 */
	private RelativeLayout messagesLayout;// 装聊天消息的容器(竖的,数据库的记录,依次添加上去)
	public TextView contactName;

	private Chatdetel show;
	public String phone;
	private String shownum;
	protected static final String TAG = "JChatroomFragment";
	private Sqlitedatabase db;
	public RelativeLayout msg;
	/**
	 * Holds the id of the bubble added just before the current one. It is reset to -1 before the
	 * first bubble and passed to each Chatdetel.
	 */
	private int previousMessageID;
	private List<MessageLog> msglist;
	private Handler handler;
	private Runnable mrunnable;

	private View view;
	private Thread td;
	private String content;
	private Runnable mrun;
	/**
	 * Start index of the shown window while rendering. After a render of a non-empty list it
	 * equals msglist.size(), so the scroll-up paging in the touch listener only runs once
	 * something has been shown.
	 */
	private int k;
	private int showCount = 20;// 显示的聊天记录条数
	private View mview;
	private boolean isscroll = false;
	/**
	 * Set at the end of onCreateView and cleared in onStop, so other code sees a non-null fragment
	 * only between those two points.
	 */
	public static JChatroomFragment instance;
	public static final JChatroomFragment instance() {
		return instance != null ? instance : null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(
					FragmentsAvailable.CHATLIST);
		}
		
		super.onResume();
	}

	@Override
	public void onStop() {
		instance = null;
		super.onStop();
	}

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// When no registered uid is stored, the fragment pops itself off the back stack. The view
		// below is still inflated and returned.
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		int uid = share.getInt(getString(R.string.setting_reg_uid), 0);
		if (uid == 0) {
			Toast.makeText(getActivity(), "尚未注册绑定!请先注册绑定之后,再次使用!",
					Toast.LENGTH_LONG).show();
			getActivity().getSupportFragmentManager().popBackStack();
		}
		 
		view = inflater.inflate(R.layout.chat, container, false);
		initView(view);
		// The "name" argument is the peer's number. It is matched against the fromx column and
		// sent as the push target. "num" is only displayed.
		phone = this.getArguments().getString("name");
		shownum = this.getArguments().getString("num");
		contactName.setText(shownum);

		// The handler is created on the UI thread, so both worker threads route screen changes
		// through it. It acts only on 1 (redraw from msglist) and 0 (error toast), so the 2 that
		// follows a successful push changes nothing.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 1) {
						showmessage();
					}
					if (msg.what == 0) {
						Toast.makeText(getActivity(), "出错了，可能对方没有开通或在线",
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log2.e(TAG, "handler-打印toast出错？");
				}
				super.handleMessage(msg);
			}
		};
		querymessage();
		instance = this;
		return view;
	}

	private void initView(View view) {
		contactName = (TextView) view.findViewById(R.id.contactName);
		messagesLayout = (RelativeLayout) view.findViewById(R.id.messages);
		messagesScrollView = (ScrollView) view
				.findViewById(R.id.chatScrollView);
		messagesScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pulling the list to the top grows the window by 20 and redraws. For example,
				// with 50 stored rows, showCount goes from 20 to 40, so the first shown index
				// moves from 30 to 10. isscroll is true during that redraw so scrollToEnd leaves
				// the view where it is.
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (k != 0) {

						// 上滑时
						if (v.getScrollY() <= 0) {
							Log.d("scroll view", "top");
							showCount = showCount + 20;
							isscroll = true;
							showmessage();
							isscroll = false;
						}

						// 下滑时
						else if (((ViewGroup) view).getChildAt(0)
								.getMeasuredHeight() <= v.getHeight()
								+ v.getScrollY()) {
							Log.d("scroll view", "buttom");
						}

					} else {
						break;
					}

					break;
				}
				return false;
			}
		});
		sendMessage = (TextView) view.findViewById(R.id.sendMessage);
		sendMessage.setOnClickListener(this);
		message = (EditText) view.findViewById(R.id.message);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(message.getWindowToken(), 0);// 强制隐藏键盘

	}

	public void querymessage() {
		// The Context is captured now on the calling thread, because the Runnable runs later and
		// may run after the fragment has left its activity.
		final Context context = getActivity(); // 线程里可能已离开界面
		mrun = new Runnable() {
			@SuppressLint("SimpleDateFormat")
			public void run() {
				String ENDTABLE = "jmessage";
				// The list is filled privately and only assigned to msglist once complete, so the
				// UI thread never renders a half-built list.
				List<MessageLog> list = new ArrayList<MessageLog>(); // 建好后再交给界面
				String findsql = "SELECT * FROM " + ENDTABLE + " WHERE fromx=?";
				String[] mywhere = { phone };
				db = new Sqlitedatabase(context);
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
				// If the table does not exist yet, nothing is posted and the screen keeps whatever
				// it showed before.
				if (db.isTableExits(ENDTABLE)) {
					Cursor cursor = db.find(findsql, mywhere);
					if (cursor != null && cursor.getCount() > 0) {

						for (int i = 0; i < cursor.getCount(); i++) {
							cursor.moveToPosition(i);

							Calendar c = new GregorianCalendar();
							Date d = c.getTime(); // 获取当前日期，加减操作后，所同等增加
							String content = cursor.getString(cursor
									.getColumnIndex(ChatMessageContent.CONTENT));
							String time = cursor.getString(cursor
									.getColumnIndex(ChatMessageContent.TIME));
							// Stored times have the form yyyy-MM-dd HH:mm:ss. substring(0, 10) is
							// the date and substring(11) is HH:mm:ss. A row whose date equals
							// yesterday's formatted date is shown as 昨天 followed by the clock, and
							// a row from today shows only the clock.
							String time2 = time.trim();
							String day = time2.substring(0, 10);
							String clock = time2.substring(11);
							c.add(Calendar.DAY_OF_MONTH, -1); // 设置为前1天
							Date d2 = c.getTime();
							c.add(Calendar.DAY_OF_MONTH, -1);
							Date d3 = c.getTime();
							String today = df.format(d);
							String yesterday = df.format(d2);
							String dayBefore = df.format(d3);
							String myowntime = "";
							if (day.equals(yesterday)) {
								myowntime = "昨天" + clock;

							} else if (day.equals(dayBefore)) {
								myowntime = "前天" + clock;

							} else if (day.equals(today)) {
								myowntime = clock;
							} else {
								myowntime = time2;
							}

							String way = cursor.getString(cursor
									.getColumnIndex(ChatMessageContent.WAY));

							int id = cursor.getInt(0);// 获取到id的值

							MessageLog msglog = new MessageLog();
							msglog.setContent(content);
							msglog.setWay(way);
							msglog.setTime(myowntime);
							msglog.setId(id);
							list.add(msglog);

						}
						cursor.close();
						db.closeConnection();
						// An empty result still replaces msglist and triggers a redraw, so
						// deleting the last message clears the screen.
						msglist = list;

						handler.sendMessage(handler.obtainMessage(1));
					} else {
						cursor.close();
						db.closeConnection();
						msglist = list;
						handler.sendMessage(handler.obtainMessage(1));// 删掉最后一条后清空显示
					}
				}

			}
		};
		td = new Thread(mrun);
		td.start();

	}

	public void showmessage() {
		messagesLayout.removeAllViews();
		previousMessageID = -1;
		if (msglist != null && msglist.size() > 0) {
			// Example: with 15 rows and showCount 20, j is -5 and k starts at 0, so all rows are
			// shown. With 50 rows, k starts at 30.
			int j = msglist.size() - showCount;
			if (j <= 0) {
				k = 0;
			} else {
				k = j;
			}
			while (k < msglist.size()) {
				MessageLog msglog = msglist.get(k);
				String content = msglog.getContent();
				String way = msglog.getWay();
				String time = msglog.getTime();
				int id = msglog.getId();
				Log.d("VIEWID", String.valueOf(id));
				show = new Chatdetel(getActivity(), content, way, time, id,
						previousMessageID);
				msg = show.getView();
				registerForContextMenu(msg);
				previousMessageID = id;
				messagesLayout.addView(msg);
				k++;
			}
			scrollToEnd();
			String showname = phone;
			// Once this contact's conversation has been shown, its number is removed from
			// MyReceiver.misschat.
			if (MyReceiver.misschat.size() > 0 && MyReceiver.misschat != null) {
				for (int i = 0; i < MyReceiver.misschat.size(); i++) {
					if (MyReceiver.misschat.get(i).equals(showname)) {
						MyReceiver.misschat.remove(showname);
					}
				}
			}

		}
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The clicked bubble is kept in mview because onContextItemSelected receives only the
		// MenuItem.
		menu.add(0, v.getId(), 0, getString(R.string.delete));
		mview = v;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		// 获取item的ID值，对应数据库的主键
		// 右键根据数据库id ,删除指定的数据

		String where = " msg_id =?";
		// The bubble view's id is used as the msg_id key of the row to delete. After a successful
		// delete, the history is re-queried and redrawn.
		String[] obj = { String.valueOf(mview.getId()) };
		if (db.delete(ChatMessageContent.TABLENAME, where, obj)) {
			querymessage();
		} else {
			ret = false;
		}
		return ret;
	}

	private void scrollToEnd() {
		if (!isscroll) {
			// The scroll is posted 100 ms later instead of running at once, after the bubbles just
			// added in showmessage.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					messagesScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 100);
		}
	}

	public void insert(String msg) {
		UserConfig.getInstance();

		String ENDTABLE = "jmessage";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		boolean issave;
		boolean creat;
		// querymessage may not have run yet, so db is created here if needed.
		if (db == null) {
			db = new Sqlitedatabase(getActivity());
		}

		if (!db.isTableExits(ENDTABLE)) {
			// msg_id is an autoincrement key, and querymessage reads it as column 0 for each
			// bubble's id.
			String creatsql = "CREATE TABLE IF NOT EXISTS "
					+ ENDTABLE
					+ "(msg_id integer primary key AUTOINCREMENT,"
					+ ChatMessageContent.CONTENT_TYPE + " VARCHAR,"
					+ ChatMessageContent.MSG_TYPE + " VARCHAR,"
					+ ChatMessageContent.CONTENT + " VARCHAR,"
					+ ChatMessageContent.FROM + " VARCHAR,"
					+ ChatMessageContent.TIME + " VARCHAR,"
					+ ChatMessageContent.READ + " VARCHAR,"
					+ ChatMessageContent.TITLE + " VARCHAR,"
					+ ChatMessageContent.URL + " VARCHAR,"
					+ ChatMessageContent.CORVER + " VARCHAR,"
					+ ChatMessageContent.WAY + " VARCHAR)";
			creat = db.creatTable(creatsql);
			if (creat) {
				Log.d("创建表", "成功");
			}
		}

		if (db.isTableExits(ENDTABLE)) {
			ContentValues values = new ContentValues();
			values.put(ChatMessageContent.CONTENT_TYPE, "txt");
			values.put(ChatMessageContent.MSG_TYPE, "user");
			values.put(ChatMessageContent.CONTENT, msg);
			values.put(ChatMessageContent.FROM, phone);
			values.put(ChatMessageContent.TIME, str);
			// Rows written here are this side's outgoing messages: way is "1", and read is already
			// "1".
			values.put(ChatMessageContent.WAY, "1");
			values.put(ChatMessageContent.READ, "1");
			values.put(ChatMessageContent.TITLE, "");
			values.put(ChatMessageContent.CORVER, "");
			values.put(ChatMessageContent.URL, "");

			issave = db.save(ENDTABLE, values);

			if (issave) {
				Log.w("插入数据", "成功");
				// The list is only redrawn after a successful save. A failed save shows a toast
				// and leaves the list unchanged.
				querymessage();// 查询数据库,显示消息
			} else {
				Toast.makeText(getActivity(), "出错了", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendMessage:
			// Without a network, the text stays in the input box and nothing is stored or sent.
			boolean isnet = NetWorkUtils.isNetWorkAvailable(getActivity());
			if (!isnet) {
				Toast.makeText(getActivity(), "网络连接失败,请检查你的网络设置!",
						Toast.LENGTH_SHORT).show();
			} else {
				content = message.getText().toString();// 获取输入框的消息
				Log.w("看看发出去的消息", content);
				if (content != null && content.length() > 0
						&& !content.equals("")) {

					// The message is stored locally before the push, so it stays in history even
					// if the push fails. havechat later reads the content field from its own
					// thread.
					insert(content);// 插入聊天记录
					message.setText(null);
					havechat();
				}
			}

			break;
		default:
			break;
		}

	}

	public void havechat() {// phone是被叫的对方,
		mrunnable = new Runnable() {
			public void run() {
				HttpUtils http = new HttpUtils();

				// err_code starts at a nonzero value, so a missing reply or one that is not JSON
				// is reported to the user as message 0, the same as a server-side error.
				int err_code = -14;
				UserConfig config = UserConfig.getInstance();
				String uid = config.uid;
				String tophone = phone;
				String type = "txt";
				// The request's code field is the MD5 of the uid followed by a fixed suffix.
				String mystring = config.uid + "YOUR_SIGN_SALT", code = MD5
						.toMD5(mystring);

				// 参数名要跟网页上对接好才行
				String[] keys = { "to", "from", "uid", "content",
						"content_type", "code" };
				String[] values = { tophone, config.phone, uid, content, type,
						code };

				String re = http.getJson(
						"http://biz.example/pushapi.php", keys, values, 1);
				String err_msg;
				JSONObject result;
				try {
					result = new JSONObject(re);
					err_code = result.getInt("err_code");
					err_msg = result.getString("err_msg");
					Log2.i(TAG, err_msg);
				} catch (Exception e) {// 回复不是 JSON, 或没有回复(re 为 null)
					e.printStackTrace();
				}

				if (err_code != 0) {
					handler.sendMessage(handler.obtainMessage(0));
				} else {
					handler.sendMessage(handler.obtainMessage(2));
				}

			}

		};
		td = new Thread(mrunnable);
		td.start();
	}

}
