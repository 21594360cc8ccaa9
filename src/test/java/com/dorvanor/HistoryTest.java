/*
 * Robolectric tests of the call-history tab and of the import of the SIP core's call logs. Each
 * test registers a user through Jobs and seeds the phone's call log or the SIP core. It then
 * builds the main activity and drives the history list with clicks and hand-made touch events. It
 * checks the rows, dialogs, started intents and what the call log finally stores. After each
 * action, Jobs.settle or Jobs.until runs the main looper until the screen catches up, since the
 * list is refilled by work that ends with no sign. Every seeded date is an offset from NOW, so all
 * tests share one reference instant.
 */
package com.dorvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvanor.tang.db.CallsLogDB;
import com.dorvanor.tang.db.ContactDB;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLogImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * Jobs.quiet polls for up to 15 s until no other thread has a com.dorvanor frame outside
	 * com.dorvanor.host, so one test's background writes cannot reach the next test.
	 */
	@After
	public void quiet() throws Exception {
		Jobs.quiet();
	}

	/**
	 * 24 * 3600 is int arithmetic (86 400); the 1000L turns the last product into a long, giving
	 * 86 400 000 ms.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Read once when the class loads. The first test expects a call at NOW - 1000 to be labelled
	 * HH:mm and one at NOW - 3 * DAY to be labelled with the month-and-day pattern.
	 */
	static final long NOW = System.currentTimeMillis();

	/**
	 * Creates the backend account and writes the preferences a finished registration leaves, so
	 * the activity starts as a registered user; setup() takes it through create, start and resume.
	 */
	static LinphoneActivity main(String phone) {
		Jobs.registered(phone, "123456");
		return Robolectric.buildActivity(LinphoneActivity.class).setup().get();
	}

	/**
	 * Writes one row straight into the system call log; the type values 1, 2 and 3 are
	 * CallLog.Calls' incoming, outgoing and missed types, and name may be null.
	 */
	static void call(String number, String name, long date, long duration, int type) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("name", name);
		v.put("date", date);
		v.put("duration", duration);
		v.put("type", type);
		Jobs.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	/** The numbers in the phone's call log, newest first, with their type. */
	static List<String> stored() {
		// A null name is concatenated as the text "null", as in "13860000012/3/null".
		List<String> rows = new ArrayList<String>();
		Cursor c = Jobs.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "number", "type", "name" }, null, null, "date desc");
		while (c.moveToNext()) {
			rows.add(c.getString(0) + "/" + c.getInt(1) + "/" + c.getString(2));
		}
		c.close();
		return rows;
	}

	/** Opens the call-log tab and waits for its list to show n rows (none: the list hidden). */
	static ListView openLog(LinphoneActivity a, int n) throws Exception {
		// Clicking the tonghuajilu view switches to the log tab; the 50 ms settle lets the
		// fragment transaction run before the wait on the rows.
		a.findViewById(R.id.tonghuajilu).performClick();
		Jobs.settle(50);
		return rows((ListView) a.findViewById(R.id.historyList), n);
	}

	/**
	 * getChildCount counts laid-out row views, not adapter items, so every expected row must fit
	 * on screen for the wait to succeed.
	 */
	static ListView rows(final ListView list, final int n) throws Exception {
		Jobs.until(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// > binds tighter than ==, so isShown() is compared with (n > 0): with n = 0 the
				// wait ends only once the list is hidden as well as empty.
				return list.getChildCount() == n && list.isShown() == n > 0;
			}
		});
		return list;
	}

	/** The adapter's row inside the list's wrapper of row i. */
	static View row(ListView list, int i) {
		// The second child of the same wrapper holds the swipe menu that swipeDelete taps.
		return ((ViewGroup) list.getChildAt(i)).getChildAt(0);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void touch(ListView list, long down, int action, float x, float y) {
		// Every event of one gesture carries the same down time. recycle returns the event to the
		// pool, so it must not be touched after dispatch.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Down and up at x = 100, halfway down row i's wrapper. The one second of looper time lets any
	 * click the list posts for later run before the caller looks for a dialog.
	 */
	static void tap(ListView list, int i) {
		View wrapper = list.getChildAt(i);
		float y = wrapper.getTop() + wrapper.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, 100, y);
		touch(list, down, MotionEvent.ACTION_UP, 100, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Swipes row i to the left and taps the menu's delete item. */
	static void swipeDelete(ListView list, int i) throws Exception {
		View wrapper = list.getChildAt(i);
		float y = wrapper.getTop() + wrapper.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// The swipe starts at x = 250 and moves left in 20-pixel steps through 230, 210 … 50, ten
		// moves, then lifts at 50.
		touch(list, down, MotionEvent.ACTION_DOWN, 250, y);
		for (int x = 230; x >= 50; x -= 20) {
			touch(list, down, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(list, down, MotionEvent.ACTION_UP, 50, y);
		Jobs.settle(50);
		// A positive scrollX means the wrapper slid left to show its menu, and the absent dialog
		// shows the gesture was not taken as a tap.
		assertTrue("menu open", wrapper.getScrollX() > 0);
		assertNull(ShadowDialog.getLatestDialog());
		((ViewGroup) ((ViewGroup) wrapper).getChildAt(1)).getChildAt(0).performClick();
		// Gives the delete and the list's reload 100 ms of looper time.
		Jobs.settle(100);
	}

	@Test
	public void listShowsOneRowPerNumberNewestFirstAndFollowsTheCallLog() throws Exception {
		LinphoneActivity a = main("13960000001");
		ListView list = openLog(a, 0);
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(a.findViewById(R.id.noCallHistory).isShown());

		call("13860000002", null, NOW - 3 * DAY, 0, 3);
		call("13860000001", "张三", NOW - 2 * DAY, 30, 1);
		call("13860000001", "张三", NOW - 1000, 65, 2);
		// The rows appear with no reopening of the tab, so the list follows later inserts into the
		// call log.
		rows(list, 2);
		View r0 = row(list, 0), r1 = row(list, 1);
		assertEquals("张三 (2)", text(r0, R.id.sipUri));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(NOW - 1000)), text(r0, R.id.tv_dialer_time));
		assertEquals("13860000001", text(r0, R.id.tv_dialer_number));
		assertNotNull(r0.findViewById(R.id.history_logo).getBackground());
		assertEquals("13860000002 (1)", text(r1, R.id.sipUri));
		assertEquals(new SimpleDateFormat("MM月dd日").format(new Date(NOW - 3 * DAY)), text(r1, R.id.tv_dialer_time));
	}

	@Test
	public void swipingARowLeftAndTappingDeleteRemovesEveryCallOfTheNumber() throws Exception {
		LinphoneActivity a = main("13960000002");
		call("13860000012", null, NOW - 2 * DAY, 0, 3);
		call("13860000011", "李四", NOW - DAY, 30, 1);
		call("13860000011", "李四", NOW - 1000, 10, 2);
		ListView list = openLog(a, 2);

		swipeDelete(list, 0);
		assertEquals(1, list.getChildCount());
		assertEquals("13860000012 (1)", text(row(list, 0), R.id.sipUri));
		assertEquals("[13860000012/3/null]", stored().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDeleteThatRemovesNothingSaysSoAndKeepsTheRow() throws Exception {
		LinphoneActivity a = main("13960000003");
		// A number of "-1" gets the list's unknown-number label. Its delete removes nothing, so
		// the test expects a toast while the row and the stored call stay.
		call("-1", null, NOW - 1000, 0, 3);
		ListView list = openLog(a, 1);
		assertEquals("未知号码 (1)", text(row(list, 0), R.id.sipUri));

		swipeDelete(list, 0);
		assertEquals("删除失败,请添加删除权限", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getChildCount());
		assertEquals(1, stored().size());
	}

	@Test
	public void tappingARowAsksThenCancelClosesAndConfirmCalls() throws Exception {
		LinphoneActivity a = main("13960000004");
		call("13860000041", "王五", NOW - 1000, 10, 2);
		ListView list = openLog(a, 1);

		tap(list, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("温馨提示", text(d.getWindow().getDecorView(), R.id.dialog_tv_title));
		assertEquals("确定呼叫王五", text(d.getWindow().getDecorView(), R.id.dialog_tv_content));
		d.findViewById(R.id.retakepwd_btn_cancel).performClick();
		assertFalse(d.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		tap(list, 0);
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dialog_btn_confirm).performClick();
		Jobs.settle(50);
		assertFalse(d.isShowing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(InCallActivity2.class.getName(), next.getComponent().getClassName());
		assertEquals("13860000041", next.getStringExtra("phone"));
		assertTrue(StartTest.shown(a) instanceof DialerFragment);
	}

	@Test
	public void theDetailListsTheCallsOfTheNumberCallsAndGoesBack() throws Exception {
		LinphoneActivity a = main("13960000005");
		call("13860000052", null, NOW - 2 * DAY, 0, 3);
		call("13860000051", "欧阳娜娜", NOW - DAY, 3725, 1);
		call("13860000051", "欧阳娜娜", NOW - 1000, 65, 2);
		ListView list = openLog(a, 2);

		row(list, 0).findViewById(R.id.tubiao).performClick();
		Jobs.settle(100);
		View screen = a.getWindow().getDecorView();
		assertTrue(StartTest.shown(a) instanceof HistoryDetailFragment);
		assertTrue(a.findViewById(R.id.tonghuajilu).isSelected());
		assertEquals("13860000051", text(screen, R.id.tv_phone));
		assertEquals("娜娜", text(screen, R.id.tv_detail_name));
		ListView calls = (ListView) a.findViewById(R.id.lv_history);
		assertEquals(2, calls.getChildCount());
		SimpleDateFormat f = new SimpleDateFormat("MM月dd日 HH:mm");
		View c0 = calls.getChildAt(0), c1 = calls.getChildAt(1);
		assertEquals(f.format(new Date(NOW - 1000)) + "|呼出|01分05秒", text(c0, R.id.tv_time) + "|" + text(c0, R.id.tv_state) + "|" + text(c0, R.id.tv_duration));
		assertEquals(f.format(new Date(NOW - DAY)) + "|呼入|01时02分05秒", text(c1, R.id.tv_time) + "|" + text(c1, R.id.tv_state) + "|" + text(c1, R.id.tv_duration));

		// iv_call calls the number of the open detail through the same InCallActivity2 intent.
		a.findViewById(R.id.iv_call).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(InCallActivity2.class.getName(), next.getComponent().getClassName());
		assertEquals("13860000051", next.getStringExtra("phone"));

		// The nameless number's detail shows a no-name label, and its one zero-length missed call
		// gets a text instead of a duration.
		row(openLog(a, 2), 1).findViewById(R.id.tubiao).performClick();
		Jobs.settle(100);
		assertEquals("未知", text(screen, R.id.tv_detail_name));
		assertEquals("未接通", text(((ListView) a.findViewById(R.id.lv_history)).getChildAt(0), R.id.tv_duration));
		// With no active network the call button only shows a toast and starts no activity.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.iv_call).performClick();
		assertEquals("网络连接失败,请检查你的网络设置!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// history_back returns to the list fragment.
		a.findViewById(R.id.history_back).performClick();
		Jobs.settle(100);
		assertTrue(StartTest.shown(a) instanceof HistoryFragment);
	}

	/**
	 * The direction picks the from and to addresses: an incoming log runs from the peer to me, an
	 * outgoing one from me to the peer. The user string becomes the SIP user part of the peer.
	 */
	static void sipLog(CallDirection dir, CallStatus status, String user, long date, int duration) {
		LinphoneAddress me = new LinphoneAddress("sip:me@sip.example");
		LinphoneAddress peer = new LinphoneAddress("sip:" + user + "@sip.example");
		boolean in = dir == CallDirection.Incoming;
		LinphoneManager.getLc().addCallLog(new LinphoneCallLogImpl(dir, status, in ? peer : me, in ? me : peer, date, duration));
	}

	@Test
	public void sipCallLogsAreImportedAtStartNamedFromContactsAndShown() throws Exception {
		Contact c = new Contact();
		c.id = "9061";
		c.name = "赵六";
		c.num = "13860000061";
		c.sort_key = "Z";
		ContactDB.Instance().insertContact(c);
		Jobs.until("contact", new Callable<Boolean>() {
			public Boolean call() {
				return "赵六".equals(ContactDB.Instance().getName("13860000061"));
			}
		});
		Jobs.settle(50);
		// the SIP core comes up with the main screen, holding the calls it logged before
		LinphoneManager.createAndStart(Jobs.app());
		sipLog(CallDirection.Outgoing, CallStatus.Success, "13860000061", NOW - 1000, 42);

		LinphoneActivity a = main("13960000006");
		ListView list = openLog(a, 1);
		assertEquals("赵六 (1)", text(row(list, 0), R.id.sipUri));
		assertEquals("[13860000061/2/赵六]", stored().toString());
		assertEquals(0, LinphoneManager.getLc().getCallLogs().length);
	}

	@Test
	public void importedNumbersFollowTheAppsRules() throws Exception {
		main("13960000007");
		Jobs.settle(100);
		// Each pair is a SIP user part and the number the phone's log must receive for it. The
		// cases cover a leading 0 before a mobile number, a number starting 010, an all-zero
		// number, a longer prefixed number, an eight-digit number and a plain mobile number.
		String[][] rules = {
				{ "013860000071", "13860000071" },
				{ "01012345678", "01012345678" },
				{ "00000000", "-1" },
				{ "512013860000072", "13860000072" },
				{ "87654321", "087654321" },
				{ "13860000073", "13860000073" },
		};
		for (int i = 0; i < rules.length; i++) {
			// Even indexes log incoming calls and odd ones outgoing, with index 2 missed. Dates
			// step back one second per index, so stored()'s newest-first order matches the array's
			// order.
			sipLog(i % 2 == 0 ? CallDirection.Incoming : CallDirection.Outgoing, i == 2 ? CallStatus.Missed : CallStatus.Success, rules[i][0], NOW - 1000 * (i + 1), 5);
		}
		((App) Jobs.app()).setList();
		Jobs.until("imported", new Callable<Boolean>() {
			public Boolean call() {
				return stored().size() == rules.length;
			}
		});
		List<String> got = stored();
		for (int i = 0; i < rules.length; i++) {
			String type = i == 2 ? "3" : i % 2 == 0 ? "1" : "2";
			// With no contact for these numbers, the imported row's name is the stored number
			// itself; types follow the loop above: 1, 2, 3, 2, 1, 2.
			assertEquals(rules[i][1] + "/" + type + "/" + rules[i][1], got.get(i));
		}
		assertEquals(0, LinphoneManager.getLc().getCallLogs().length);
	}

	@Test
	public void callsLogDbInsertGivesTheNewRowsIdAndQueryNumberTheContactsNumber() throws Exception {
		CallsLogDB db = new CallsLogDB(Jobs.app());
		long id = db.insert(new String[] { "number", "date", "duration", "type", "name", "numbertype" },
				new String[] { "13860000081", NOW + "", "0", "2", "钱八", "2" });
		Cursor c = Jobs.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "_id" }, "number = ?", new String[] { "13860000081" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(c.getLong(0), id);
		c.close();
		long raw = ContentUris.parseId(Jobs.app().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, "13860000082");
		Jobs.app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		assertEquals("13860000082", db.queryNumber("" + raw));
	}
}
