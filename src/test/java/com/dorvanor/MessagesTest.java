/*
 * Robolectric tests of the messages tab: the chat list, the chat screen, sending, deleting,
 * loading older messages and receiving by push. Messages are seeded straight into the app's SQLite
 * table through Sqlitedatabase and read back by peer. A way of "0" marks a received message and
 * "1" a sent one, as the send and push tests show. Pushes arrive as JPush broadcasts, and sends
 * are checked against the fake backend's pushed list. The tests rely on MyReceiver.misschat, a
 * shared set of peers with unread messages, to drive the unread marks.
 */
package com.dorvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.dorvanor.host.BackendServer;
import com.dorvanor.jpushdemo.MyReceiver;
import com.dorvanor.tang.db.ChatMessageContent;
import com.dorvanor.tang.db.Sqlitedatabase;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat list, chat, send, delete, load more, receive by push. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	@After
	public void quiet() throws Exception {
		Jobs.quiet();
	}

	/**
	 * A date pattern, not a time; it matches the stored form "2020-01-01 10:00:00".
	 */
	static final String NOW = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Registers no user: each test registers first, except the one checking the unregistered case.
	 */
	static LinphoneActivity messagesTab() {
		LinphoneActivity a = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		a.findViewById(R.id.chat).performClick();
		idle();
		return a;
	}

	/**
	 * Advances the main looper by 200 ms of virtual time, running whatever falls due.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static Fragment shown(LinphoneActivity a) {
		// Idling first lets a pending fragment transaction commit before the container is read.
		idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	static void store(String peer, String content, String way, String time) {
		ContentValues v = new ContentValues();
		v.put(ChatMessageContent.CONTENT, content);
		v.put(ChatMessageContent.FROM, peer);
		v.put(ChatMessageContent.WAY, way);
		v.put(ChatMessageContent.TIME, time);
		new Sqlitedatabase(Jobs.app()).save(ChatMessageContent.TABLENAME, v);
	}

	/**
	 * Keeps the current clock time and moves the date back: days = 1 gives the same time
	 * yesterday.
	 */
	static String daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		return new SimpleDateFormat(NOW, Locale.getDefault()).format(c.getTime());
	}

	/** Stored rows with a peer: way + content. */
	static List<String> stored(String peer) {
		// The way digit is put in front of the content, so a sent 晚上见 reads "1晚上见".
		Cursor c = new Sqlitedatabase(Jobs.app()).find("SELECT way, content FROM jmessage WHERE fromx=?",
				new String[] { peer });
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(0) + c.getString(1));
		}
		c.close();
		return rows;
	}

	static ViewGroup bubbles(LinphoneActivity a) {
		return (ViewGroup) a.findViewById(R.id.messages);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Waits until the chat shows as many bubbles as the stored messages the caller expects, then
	 * idles once more for work the last one posted.
	 */
	static void openChat(final LinphoneActivity a, String phone, final int bubbles) throws Exception {
		((EditText) a.findViewById(R.id.newFastChat)).setText(phone);
		a.findViewById(R.id.newDiscussion).performClick();
		Jobs.until(bubbles + " bubbles", () -> bubbles(a).getChildCount() == bubbles);
		idle();
	}

	/**
	 * The extras JSON carries the sender as {"from":"…"}, the category is the app's package, and
	 * the broadcast is sent to the app's own context.
	 */
	static void push(String from, String text) {
		Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.dorvanor")
				.putExtra(JPushInterface.EXTRA_MESSAGE, text).putExtra(JPushInterface.EXTRA_EXTRA, "{\"from\":\"" + from + "\"}");
		Jobs.app().sendBroadcast(i);
		idle();
	}

	static void send(LinphoneActivity a, String text) {
		((EditText) a.findViewById(R.id.message)).setText(text);
		a.findViewById(R.id.sendMessage).performClick();
	}

	@Test
	public void chatListShowsOneRowPerPeerAndOpensChats() throws Exception {
		Jobs.registered("13911110001", "123456");
		store("13811110001", "早", "1", "2020-01-01 10:00:00");
		store("13811110002", "你好", "0", "2020-01-02 09:00:00");
		store("13811110001", "在吗", "0", "2020-01-03 11:00:00");
		MyReceiver.misschat.add("13811110001");
		LinphoneActivity a = messagesTab();
		ListView list = (ListView) a.findViewById(R.id.chatList);
		assertEquals(2, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("13811110001", text(row, R.id.sipUri));
		assertEquals("在吗", text(row, R.id.lastMessage));
		assertEquals("2020-01-03", text(row, R.id.dateAndTime));
		assertTrue(row.findViewById(R.id.unreadMessages).isShown());
		assertFalse(list.getChildAt(1).findViewById(R.id.unreadMessages).isShown());

		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(shown(a) instanceof JChatroomFragment);
		assertEquals("13811110002", text(a.findViewById(R.id.fragmentContainer), R.id.contactName));
		a.findViewById(R.id.chat).performClick();
		idle();
		a.findViewById(R.id.newDiscussion).performClick();
		assertEquals("请输入号码", ShadowToast.getTextOfLatestToast());
		openChat(a, "13811110009", 0);
		assertEquals("13811110009", ((JChatroomFragment) shown(a)).phone);
	}

	@Test
	public void openChatShowsBubblesAndClearsTheUnreadMark() throws Exception {
		Jobs.registered("13911110002", "123456");
		store("13811110003", "你好", "0", "2020-01-01 10:00:00");
		store("13811110003", "在吗", "1", "2020-01-02 10:00:00");
		MyReceiver.misschat.add("13811110003");
		LinphoneActivity a = messagesTab();
		openChat(a, "13811110003", 2);
		View in = bubbles(a).getChildAt(0), out = bubbles(a).getChildAt(1);
		assertEquals("你好", text(in, R.id.text));
		assertEquals("2020-01-01 10:00:00", text(in, R.id.time));
		assertEquals(1, in.getId());
		assertEquals(2, out.getId());
		assertEquals(1, ((RelativeLayout.LayoutParams) out.getLayoutParams()).getRule(RelativeLayout.BELOW));
		assertEquals(0, rightAligned(in));
		assertTrue(rightAligned(out) != 0);
		assertFalse(MyReceiver.misschat.contains("13811110003"));
	}

	static int rightAligned(View bubble) {
		return ((RelativeLayout.LayoutParams) bubble.findViewById(R.id.bubble).getLayoutParams())
				.getRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	@Test
	public void sendStoresShowsAndPushesTheMessage() throws Exception {
		BackendServer.Account me = Jobs.registered("13911110003", "123456");
		Jobs.server().createAccount("13811110004", "123456");
		final LinphoneActivity a = messagesTab();
		openChat(a, "13811110004", 0);
		send(a, "晚上见");
		Jobs.until("bubble", () -> bubbles(a).getChildCount() == 1);
		assertEquals("晚上见", text(bubbles(a).getChildAt(0), R.id.text));
		assertEquals("", ((EditText) a.findViewById(R.id.message)).getText().toString());
		assertEquals("[1晚上见]", stored("13811110004").toString());
		Jobs.until("pushed", () -> !Jobs.server().pushed().isEmpty()
				&& Jobs.server().pushed().get(Jobs.server().pushed().size() - 1).to.equals("13811110004"));
		BackendServer.Message m = Jobs.server().pushed().get(Jobs.server().pushed().size() - 1);
		assertEquals(me.phone + " 晚上见 txt", m.from + " " + m.content + " " + m.contentType);
	}

	@Test
	public void sendErrorsAndTheUnregisteredUser() throws Exception {
		LinphoneActivity a = messagesTab();
		((EditText) a.findViewById(R.id.newFastChat)).setText("13811110005");
		a.findViewById(R.id.newDiscussion).performClick();
		idle();
		assertEquals("尚未注册绑定!请先注册绑定之后,再次使用!", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(a) instanceof ChatListFragment);

		Jobs.registered("13911110004", "123456");
		openChat(a, "13811110005", 0);
		send(a, "");
		send(a, "没开通");
		Jobs.until("failure toast", () -> "出错了，可能对方没有开通或在线".equals(ShadowToast.getTextOfLatestToast()));
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		send(a, "断网");
		assertEquals("网络连接失败,请检查你的网络设置!", ShadowToast.getTextOfLatestToast());
		assertEquals("[1没开通]", stored("13811110005").toString());
	}

	@Test
	public void longPressDeleteRemovesTheMessage() throws Exception {
		Jobs.registered("13911110005", "123456");
		store("13811110006", "留着", "0", "2020-01-01 10:00:00");
		store("13811110006", "删掉", "1", "2020-01-01 10:01:00");
		final LinphoneActivity a = messagesTab();
		openChat(a, "13811110006", 2);
		assertTrue(bubbles(a).getChildAt(1).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("删除", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		Jobs.until("reload", () -> bubbles(a).getChildCount() == 1);
		assertEquals("留着", text(bubbles(a).getChildAt(0), R.id.text));
		assertEquals("[0留着]", stored("13811110006").toString());
		assertTrue(bubbles(a).getChildAt(0).performLongClick());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Jobs.until("last one gone", () -> bubbles(a).getChildCount() == 0);
	}

	@Test
	public void draggingPastTheTopShowsTwentyOlderMessages() throws Exception {
		Jobs.registered("13911110006", "123456");
		for (int i = 1; i <= 25; i++) {
			store("13811110007", "第" + i + "条", "0", "2020-01-01 10:00:00");
		}
		final LinphoneActivity a = messagesTab();
		openChat(a, "13811110007", 20);
		assertEquals("第6条", text(bubbles(a).getChildAt(0), R.id.text));
		View scroll = a.findViewById(R.id.chatScrollView);
		scroll.scrollTo(0, 100000);// where scrollToEnd's animated scroll ends: Robolectric draws no frames
		assertTrue(scroll.getScrollY() > 0);
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y < 20000 && bubbles(a).getChildCount() == 20; y += 50) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		assertEquals(25, bubbles(a).getChildCount());
		assertEquals("第1条", text(bubbles(a).getChildAt(0), R.id.text));
	}

	@Test
	public void pushedMessageIsStoredMarkedUnreadAndShownInAnOpenChat() throws Exception {
		Jobs.registered("13911110007", "123456");
		final LinphoneActivity a = messagesTab();
		push("13811110008", "收到了吗");
		assertEquals("[0收到了吗]", stored("13811110008").toString());
		ListView list = (ListView) a.findViewById(R.id.chatList);
		idle();
		assertEquals("收到了吗", text(list.getChildAt(0), R.id.lastMessage));
		assertTrue(list.getChildAt(0).findViewById(R.id.unreadMessages).isShown());
		openChat(a, "13811110008", 1);
		push("13811110008", "第二条");
		Jobs.until("shown", () -> bubbles(a).getChildCount() == 2);
		assertEquals("第二条", text(bubbles(a).getChildAt(1), R.id.text));
		assertFalse(MyReceiver.misschat.contains("13811110008"));
	}

	@Test
	public void bubbleTimesAreLabelledByDay() throws Exception {
		Jobs.registered("13911110008", "123456");
		String[] times = { daysAgo(3), daysAgo(2), daysAgo(1), daysAgo(0) };
		for (String time : times) {
			store("13811110009", "消息", "0", time);
		}
		LinphoneActivity a = messagesTab();
		openChat(a, "13811110009", 4);
		String[] labels = { times[0], "前天" + times[1].substring(11), "昨天" + times[2].substring(11), times[3].substring(11) };
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], text(bubbles(a).getChildAt(i), R.id.time));
		}
	}
}
