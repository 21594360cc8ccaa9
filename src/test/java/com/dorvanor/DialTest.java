/*
 * Robolectric tests of the dialer: digits typed on the keypad filter contacts and call log
 * entries, and erase and row taps edit the number. Dial modes choose between InCallActivity2 and
 * the system ACTION_CALL, and a shared MSG entry appears on the dialer. NEW_OUTGOING_CALL
 * broadcasts are rewritten, passed, or taken over with the main activity relaunched.
 */
package com.dorvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvanor.tang.db.CallInfor;
import com.dorvanor.tang.db.ContactDB;
import com.dorvanor.tang.db.MSG;
import com.dorvanor.tang.set.ConfigManager;

import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Dialer side: typing, matching, erase, the dial modes, and the outgoing-call interception. */
@RunWith(RobolectricTestRunner.class)
public class DialTest {
	/**
	 * Indexed by digit value, so type maps a character c to DIGITS[c - '0']: '7' gives index 7,
	 * Digit7, and '0' gives Digit00.
	 */
	static final int[] DIGITS = { R.id.Digit00, R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4, R.id.Digit5,
			R.id.Digit6, R.id.Digit7, R.id.Digit8, R.id.Digit9 };

	@After
	public void quiet() throws Exception {
		Jobs.quiet();
	}

	static LinphoneActivity main() {
		LinphoneActivity a = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static void type(LinphoneActivity a, String digits) {
		for (char c : digits.toCharArray()) {
			a.findViewById(DIGITS[c - '0']).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String field(LinphoneActivity a) {
		return ((TextView) a.findViewById(R.id.dialer_adress)).getText().toString();
	}

	/**
	 * The phone row gets its own ContentValues, and ContactDB.setContact(0, 50) is called right
	 * after the inserts.
	 */
	static void addContact(String name, String num) {
		Context c = Jobs.app();
		long raw = Long.parseLong(c.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues())
				.getLastPathSegment());
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		c.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, num);
		c.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		ContactDB.Instance().setContact(0, 50);
	}

	static String listed(ListView list) {
		// A TreeSet sorts and de-duplicates the numbers, so the text does not depend on list
		// order: e.g. [15712345678, 15798765432].
		TreeSet<String> nums = new TreeSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			nums.add(((CallInfor) list.getAdapter().getItem(i)).num);
		}
		return nums.toString();
	}

	static Intent next(LinphoneActivity a) {
		// getNextStartedActivity removes the intent it returns, so each call sees only later
		// starts and gives null when none happened.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void typedDigitsMatchEraseAndCallBack() throws Exception {
		Jobs.registered("13900000501", "123456");
		addContact("张三", "15712345678");
		LinphoneActivity a = main();
		ContentValues log = new ContentValues();
		log.put(CallLog.Calls.NUMBER, "15798765432");
		log.put(CallLog.Calls.DATE, System.currentTimeMillis());
		// Type 2 is CallLog.Calls.OUTGOING_TYPE.
		log.put(CallLog.Calls.TYPE, 2);
		a.getContentResolver().insert(CallLog.Calls.CONTENT_URI, log);
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) a.findViewById(R.id.dialer_listview);
		// 1579 matches only the call log number; erasing to 157 matches both, and typing 12 after
		// it (15712) leaves only the contact.
		type(a, "1579");
		assertEquals("1579", field(a));
		assertEquals("[15798765432]", listed(list));
		a.findViewById(R.id.Erase).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("157", field(a));
		assertEquals("[15712345678, 15798765432]", listed(list));
		type(a, "12");
		assertEquals("[15712345678]", listed(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("张三", ((TextView) row.findViewById(R.id.dialer_list_item_name)).getText().toString());
		// Tapping a match replaces the typed digits with its full number.
		list.performItemClick(row, 0, 0);
		assertEquals("15712345678", field(a));

		a.findViewById(R.id.Call).performClick();
		Intent call = next(a);
		assertEquals(InCallActivity2.class.getName(), call.getComponent().getClassName());
		assertEquals("15712345678", call.getStringExtra("phone"));

		// A long press on Erase must leave nothing to dial: Call then only shows a toast.
		a.findViewById(R.id.Erase).performLongClick();
		a.findViewById(R.id.Call).performClick();
		assertEquals("请输入号码", ShadowToast.getTextOfLatestToast());
		assertNull(next(a));
	}

	@Test
	public void dialModesBundleAndSystemMessage() throws Exception {
		Jobs.registered("13900000502", "123456");
		LinphoneActivity a = main();
		ConfigManager config = new ConfigManager(a);
		Bundle b = new Bundle();
		b.putString("phone", "13811112222");
		// A "phone" entry in the bundle fills the dial field when the dialer is shown.
		a.changeCurrentFragment(FragmentsAvailable.DIALER, b);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13811112222", field(a));

		config.setDialMode(1);
		a.findViewById(R.id.Call).performClick();
		Intent direct = next(a);
		assertEquals(Intent.ACTION_CALL, direct.getAction());
		// Mode 1 dials through the system with 999 put before the number.
		assertEquals("tel:99913811112222", direct.getDataString());

		config.setDialMode(4);
		a.findViewById(R.id.Call).performClick();
		assertEquals(InCallActivity2.class.getName(), next(a).getComponent().getClassName());
		// Mode 4 uses InCallActivity2 while a network is active; with no active network it falls
		// back to ACTION_CALL.
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.Call).performClick();
		assertEquals(Intent.ACTION_CALL, next(a).getAction());

		MSG.MSGEntity msg = MSG.getInstance().new MSGEntity();
		msg.content = "系统维护通知";
		MSG.getInstance().msgs.add(msg);
		DialerFragment dialer = (DialerFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		dialer.setTextView();
		shadowOf(Looper.getMainLooper()).idle();
		TextView text = (TextView) a.findViewById(R.id.dialer_msg);
		assertTrue(text.isShown());
		assertTrue(text.getText().toString().contains("系统维护通知"));
		// MSG's message list is shared, so the entry is removed and later tests do not see it.
		MSG.getInstance().msgs.remove(msg);
	}

	/** The phone's NEW_OUTGOING_CALL ordered broadcast; returns the number that goes out (null: cancelled). */
	static String outgoing(String number) {
		final String[] out = new String[1];
		Intent i = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		i.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// The final receiver runs after every other receiver, so it reads the result data as they
		// left it, starting from the number given as initial data.
		Jobs.app().sendOrderedBroadcast(i, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				out[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		shadowOf(Looper.getMainLooper()).idle();
		return out[0];
	}

	@Test
	public void outgoingCallInterception() throws Exception {
		Jobs.registered("13900000503", "123456");
		Context c = Jobs.app();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Without the preference, a plain number passes unchanged and a 999-prefixed one loses the
		// prefix: 99913833334444 gives 13833334444; neither starts an activity.
		assertEquals("13833334444", outgoing("13833334444"));
		assertEquals("13833334444", outgoing("99913833334444"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// With pref_show_num_calltype set, the prefixed number still passes stripped, but a plain
		// one is cancelled, saved in preferences, and LinphoneActivity is relaunched.
		prefs.edit().putBoolean(c.getString(R.string.pref_show_num_calltype), true).commit();
		assertEquals("13833334444", outgoing("99913833334444"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(outgoing("13833334444"));
		assertTrue(prefs.getBoolean(c.getString(R.string.pref_call_phone_type), false));
		assertEquals("13833334444", prefs.getString(c.getString(R.string.pref_call_phone_num), null));
		Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LinphoneActivity.class.getName(), relaunch.getComponent().getClassName());
		ActivityController<LinphoneActivity> running = Robolectric.buildActivity(LinphoneActivity.class, relaunch).setup();
		LinphoneActivity a = running.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The relaunched activity fills the dial field with the saved number and starts
		// InCallActivity2 with it.
		assertEquals("13833334444", field(a));
		Intent call = next(a);
		assertEquals(InCallActivity2.class.getName(), call.getComponent().getClassName());
		assertEquals("13833334444", call.getStringExtra("phone"));

		// the main screen running: a single instance, so the taken-over call reaches it and no second one exists
		assertNull(outgoing("13833335555"));
		relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The main activity is single-task, so the relaunch is delivered to the running instance
		// through newIntent rather than building another.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, c.getPackageManager().getActivityInfo(relaunch.getComponent(), 0).launchMode);
		running.newIntent(relaunch);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13833335555", next(a).getStringExtra("phone"));
		// Pressing Call again dials the number from the new intent.
		a.findViewById(R.id.Call).performClick();
		call = next(a);
		assertEquals(InCallActivity2.class.getName(), call.getComponent().getClassName());
		assertEquals("13833335555", call.getStringExtra("phone"));
	}
}
