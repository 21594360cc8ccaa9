/*
 * Checks where start-up leads and which screen each FragmentsAvailable value puts into
 * LinphoneActivity's fragment container. StartRun.launch returns the activities started, in order,
 * so the last is the one on top. A fresh install ends with SetupActivity over LinphoneActivity,
 * while an account registered through Jobs lands on the dialer. The table test runs
 * changeCurrentFragment on one activity for every row and checks the fragment class and the
 * selected tab after each.
 */
package com.dorvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.dorvanor.host.StartRun;
import com.dorvanor.setup.SetupActivity;
import com.dorvanor.tang.db.MyCallsLog;
import com.dorvanor.tang.set.source.ActMonthlyRecharge;
import com.dorvanor.tang.set.source.SettingMes;
import com.dorvanor.tang.set.source.SettingQuery;
import com.dorvanor.tang.set.source.SettingSupp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void quiet() throws Exception {
		Jobs.quiet();
	}


	/**
	 * Idles first so the fragment read is the one just committed.
	 */
	static Fragment shown(LinphoneActivity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	@Test
	public void freshInstallShowsSetupOverTheMainScreen() throws Exception {
		List<Activity> started = StartRun.launch();
		// Three activities: the first finishes at once, then the main screen, then the setup
		// screen on top with its apply button shown.
		assertEquals(3, started.size());
		assertTrue(started.get(0).isFinishing());
		assertTrue(started.get(1) instanceof LinphoneActivity);
		assertTrue(started.get(2) instanceof SetupActivity);
		assertFalse(started.get(2).isFinishing());
		assertTrue(started.get(2).findViewById(R.id.setup_apply).isShown());
	}

	@Test
	public void registeredUserLandsOnTheDialer() throws Exception {
		Jobs.registered("13900000001", "123456");
		List<Activity> started = StartRun.launch();
		// The last activity started is the one on top.
		Activity top = started.get(started.size() - 1);
		assertTrue(top instanceof LinphoneActivity);
		assertTrue(shown((LinphoneActivity) top) instanceof DialerFragment);
		assertTrue(top.findViewById(R.id.dialer).isSelected());
	}

	@Test
	public void changeCurrentFragmentShowsTheScreenOfEachValue() {
		Jobs.registered("13900000001", "123456");
		LinphoneActivity a = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		// Arguments for the screens that read them: a call log list for the detail, name and
		// number for the chat, and a query type.
		Bundle detail = new Bundle();
		ArrayList<MyCallsLog> logs = new ArrayList<MyCallsLog>();
		logs.add(new MyCallsLog(1, "13800000000", "2026-12-12", "10:00", "60", "张三", 2));
		detail.putSerializable("mycallslog", logs);
		Bundle chat = new Bundle();
		chat.putString("name", "13800000000");
		chat.putString("num", "张三");
		Bundle query = new Bundle();
		query.putInt("type", 1);
		// Each row: the value, its arguments or null, the fragment class expected and the tab that
		// must be selected. Several values share a class, as CHARGE and SET_CHONGZHIKA both show
		// Chargefragment.
		Object[][] table = {
				{ FragmentsAvailable.DIALER, null, DialerFragment.class, R.id.dialer },
				{ FragmentsAvailable.HOMEHISTORY, null, HistoryFragment.class, R.id.tonghuajilu },
				{ FragmentsAvailable.HISTORY_DETAIL, detail, HistoryDetailFragment.class, R.id.tonghuajilu },
				{ FragmentsAvailable.CONTACTS, null, ContactsFragment.class, R.id.contacts },
				{ FragmentsAvailable.CHATLIST, null, ChatListFragment.class, R.id.chat },
				{ FragmentsAvailable.CHAT, chat, JChatroomFragment.class, R.id.chat },
				{ FragmentsAvailable.HISTORY, null, ActMonthlyRecharge.class, R.id.settings },
				{ FragmentsAvailable.SETTINGS, null, Setting_layoutFragment.class, R.id.settings },
				{ FragmentsAvailable.SET_MES, null, SettingMes.class, R.id.settings },
				{ FragmentsAvailable.SET_QUERY, query, SettingQuery.class, R.id.settings },
				{ FragmentsAvailable.CHARGE_CHOOSE, null, ChargechoseFragment.class, R.id.settings },
				{ FragmentsAvailable.CHARGE, null, Chargefragment.class, R.id.settings },
				{ FragmentsAvailable.SET_CHONGZHIKA, new Bundle(), Chargefragment.class, R.id.settings },
				{ FragmentsAvailable.SET_CHONGZHI, null, SettingSupp.class, R.id.settings },
				{ FragmentsAvailable.PACKAGES, null, PackagesFragment.class, R.id.settings },
				{ FragmentsAvailable.SET_ALIPAY, new Bundle(), PackagesFragment.class, R.id.settings },
		};
		for (Object[] row : table) {
			a.changeCurrentFragment((FragmentsAvailable) row[0], (Bundle) row[1]);
			// The value's name is the failure message, so a failing row names itself.
			assertEquals(row[0].toString(), row[2], shown(a).getClass());
			assertTrue(row[0].toString(), a.findViewById((Integer) row[3]).isSelected());
		}
	}
}
