/*
 * Drives the settings screen of LinphoneActivity under Robolectric the way a user would. Each test
 * registers an account on the BackendServer through Jobs, opens the screen from the settings tab,
 * taps rows and fills the dialog fragments they show. It then checks toasts, alerts, stored
 * preferences and the server's account fields. The helpers find views by id, click them and run
 * the main looper after each click, so fragments and dialogs are committed before the next lookup.
 * Checks that depend on a server reply wait through Jobs.until rather than a single idle, and
 * Jobs.quiet runs after every test.
 */
package com.dorvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.internal.telephony.ISms;
import com.dorvanor.host.BackendServer;
import com.dorvanor.tang.db.ContactDB;
import com.dorvanor.tang.db.MSG;
import com.dorvanor.tang.set.ConfigManager;
import com.dorvanor.tang.set.JsonParser;
import com.dorvanor.tang.set.Misc;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.source.ActConectPeople;
import com.dorvanor.tang.set.source.ActMonthlyRecharge;
import com.dorvanor.tang.set.source.SettingMes;
import com.dorvanor.utils.ButtonListener;
import com.dorvanor.utils.SettingDialogNotification;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

/** Settings: each row of the settings screen tapped as a user would, the backend stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void quiet() throws Exception {
		Jobs.quiet();
	}

	/**
	 * Built by open: the controller is kept for tests that pause or destroy the activity, and
	 * every helper that looks up fragments, dialogs or preferences reads the activity.
	 */
	ActivityController<LinphoneActivity> ac;
	LinphoneActivity a;

	/** A registered user on the settings screen, reached from the mine tab's settings button. */
	BackendServer.Account open(String phone) {
		// 123456 is the password later steps type as the original one and that balanceErrors puts
		// back into UserConfig.
		BackendServer.Account acc = Jobs.registered(phone, "123456");
		ac = Robolectric.buildActivity(LinphoneActivity.class).setup();
		a = ac.get();
		// The settings button belongs to the activity's window, not to a fragment, so the search
		// starts at the decor view; the set row is then tapped inside the fragment that button
		// shows.
		tap(a.getWindow().getDecorView(), R.id.settings);
		row(R.id.set);
		return acc;
	}

	/**
	 * Idles first so a fragment transaction started by the last click is committed before the
	 * container is read.
	 */
	Fragment shown() {
		idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	void row(int id) {
		tap(shown().getView(), id);
	}

	/**
	 * Gives null both when no fragment has the tag and when it is no longer added, so tests can
	 * check that a dialog never opened or has closed.
	 */
	View dlg(String tag) {
		idle();
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		return f == null || !f.isAdded() ? null : f.getView();
	}

	/**
	 * Reads the raw stored value under the string resource's key, so an Integer uid, a Boolean
	 * flag or a String keeps its own type, and a missing key gives null.
	 */
	Object pref(int key) {
		return PreferenceManager.getDefaultSharedPreferences(a).getAll().get(a.getString(key));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The click runs synchronously and the main looper is then drained; work the click hands to
	 * other threads is not waited for.
	 */
	static void tap(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets the text only, with no idle, so fields can be filled before the tap that reads them.
	 */
	static void type(View root, int id, String s) {
		((TextView) root.findViewById(id)).setText(s);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Only the latest toast is compared, so a newer toast hides the one looked for.
	 */
	static void toastIs(String what) throws Exception {
		Jobs.until(what, () -> what.equals(toast()));
	}

	/** The message of the latest alert once no progress dialog is on top. */
	static String alert() throws Exception {
		Jobs.until("dialog", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Confirms the rebinding dialog, then waits, without running the main thread, until the stand-in has moved the account. */
	void changeNumber(String from, String to) throws Exception {
		// The dialog is tagged num; the code typed is the last one the server sent to the old
		// number.
		row(R.id.setting_resetnum);
		View d = dlg("num");
		type(d, R.id.changenumber_et_newphone, to);
		tap(d, R.id.changenumber_btn_getkey);
		type(d, R.id.changenumber_et_key, code(from));
		type(d, R.id.changenumber_et_originalPwd, "123456");
		// Clicked without idling: the main thread is not run, and the server is polled below
		// instead.
		d.findViewById(R.id.changenumber_btn_confirm).performClick();
		// Polls every 20 ms for up to 15 s until the server holds an account under the new number;
		// on timeout it returns quietly and leaves the later assertions to fail.
		for (long end = System.currentTimeMillis() + 15000; Jobs.server().account(to) == null
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		Thread.sleep(500); // the reply reaches the main thread's queue
	}

	static String code(String phone) throws Exception {
		Jobs.until("sms code", () -> Jobs.server().lastSmsCode(phone) != null);
		return Jobs.server().lastSmsCode(phone);
	}

	@Test
	public void backGoesToMineAndVersionIsShown() {
		// Set before open, since the screen shows the versionName it finds when built.
		shadowOf(Jobs.app().getPackageManager()).getInternalMutablePackageInfo(Jobs.app().getPackageName()).versionName = "1.0.7";
		open("13922220001");
		assertEquals("1.0.7", text(shown().getView(), R.id.setting_upi));
		row(R.id.back);
		assertTrue(shown() instanceof ActMonthlyRecharge);
	}

	@Test
	public void checkIn() throws Exception {
		BackendServer.Account acc = open("13922220002");
		row(R.id.qiandaolayout);
		tap(dlg("qiandao"), R.id.qiandaobutton);
		toastIs("签到成功,你获得1元话费！");
		// One sign-in adds exactly one unit to the balance the server holds.
		assertEquals(BigDecimal.ONE, acc.balance);
		row(R.id.qiandaolayout);
		// Opening again shows the signed state, and the refusal toast is read right after the tap
		// instead of waited for, so it is given on the device without a server reply.
		assertEquals("已签到", text(dlg("qiandao"), R.id.qiandaobutton));
		tap(dlg("qiandao"), R.id.qiandaobutton);
		assertEquals("今天已签到", toast());
		// Dropping the local record makes the client ask the server again, and the server's own
		// refusal is the toast awaited next.
		PreferenceManager.getDefaultSharedPreferences(a).edit().remove("qiandaotime").commit();
		row(R.id.qiandaolayout);
		tap(dlg("qiandao"), R.id.qiandaobutton);
		toastIs("您今天已经签到过了");
	}

	@Test
	public void bindNumber() throws Exception {
		open("13922220003");
		row(R.id.setting_reg);
		View d = dlg("reg");
		// An empty phone is refused before any request is made.
		type(d, R.id.bindmobile_et_phone, "");
		tap(d, R.id.retakepwd_btn_key);
		assertEquals("请输入手机号码", toast());
		type(d, R.id.bindmobile_et_phone, "13922220004");
		tap(d, R.id.retakepwd_btn_key);
		type(d, R.id.retakepwd_et_key, code("13922220004"));
		type(d, R.id.bindmobile_et_pwd, "abc123");
		type(d, R.id.bindmobile_et_confirmpwd, "abc123");
		tap(d, R.id.bindmobile_button_save);
		toastIs("恭喜您，登陆成功！");
		// The stored uid is the one the server gave the newly bound number.
		assertEquals(Jobs.server().account("13922220004").uid, pref(R.string.setting_reg_uid));
		assertEquals("13922220004", pref(R.string.pref_username_key));
		assertEquals("abc123", pref(R.string.pref_passwd_key));
	}

	@Test
	public void bindNumberValidatesInOrder() throws Exception {
		open("13922220005");
		row(R.id.setting_reg);
		View d = dlg("reg");
		tap(d, R.id.retakepwd_btn_key);
		toastIs("发送成功，请注意查收");
		// Each row types one field, taps save and expects the next check to fail; fields keep what
		// earlier rows typed, so the checks are passed in the rows' order. After the first row the
		// phone 0391111000 is set but the code is still empty, so the code check fails; the second
		// row fills the code, and the leading 0 then fails the phone check.
		Object[][] steps = { { R.id.bindmobile_et_phone, "0391111000", "验证码错误！" },
				{ R.id.retakepwd_et_key, code("13922220005"), "请输入您正确的手机号码\n注意：手机号码请不要加0" },
				{ R.id.bindmobile_et_phone, "1392222000", "请输入您正确的手机号码\n号码长度不对！" },
				{ R.id.bindmobile_et_phone, "13922220005", "请输入您的密码!" },
				{ R.id.bindmobile_et_pwd, "abc", "请确认您的密码!" },
				{ R.id.bindmobile_et_confirmpwd, "abd", "两次输入的密码不一致！" },
				{ R.id.bindmobile_et_confirmpwd, "abc", "密码太弱了，请输入6位数以上的密码！" } };
		for (Object[] s : steps) {
			type(d, (Integer) s[0], (String) s[1]);
			tap(d, R.id.bindmobile_button_save);
			assertEquals(s[2], toast());
		}
		type(d, R.id.bindmobile_et_pwd, "abcdef");
		type(d, R.id.bindmobile_et_confirmpwd, "abcdef");
		// Puts the time the code was sent 121 s in the past, which the save check counts as
		// expired; the next step puts it back to now.
		a.getSharedPreferences("yanzhengmashijian", 0).edit().putLong("settime", System.currentTimeMillis() - 121000).commit();
		tap(d, R.id.bindmobile_button_save);
		assertEquals("验证码超时，请重新获取", toast());
		a.getSharedPreferences("yanzhengmashijian", 0).edit().putLong("settime", System.currentTimeMillis()).commit();
		tap(d, R.id.bindmobile_button_save);
		toastIs("密码错误！"); // the stand-in's -2: the account exists with another password
	}

	@Test
	public void switchAccount() throws Exception {
		open("13922220006");
		// A second account with its own password; its uid is what the stored uid must switch to.
		int uid = Jobs.server().createAccount("13922220007", "654321").uid;
		row(R.id.setting_resetlogin);
		View d = dlg("user");
		type(d, R.id.changelogin_et_phone, "13922220007");
		type(d, R.id.changelogin_et_pwd, "654321");
		tap(d, R.id.changelogin_btn_login);
		// Login is tapped before any code was asked for.
		assertEquals("请输入正确的验证码", toast()); // no code asked for yet
		tap(d, R.id.retakepwd_btn_key);
		type(d, R.id.retakepwd_et_key, code("13922220007"));
		tap(d, R.id.changelogin_btn_login);
		toastIs("恭喜您，绑定成功！");
		// The default proxy config of the core must carry the new number before the preferences
		// are read.
		Jobs.until("SIP account saved", () -> LinphoneManager.getLc().getDefaultProxyConfig() != null
				&& "13922220007".equals(LinphoneManager.getLc().getDefaultProxyConfig().getUserName()));
		assertEquals("654321", pref(R.string.pref_passwd_key));
		assertEquals(uid, pref(R.string.setting_reg_uid));
		assertEquals("13922220007", pref(R.string.pref_username_key));
	}

	@Test
	public void changeBoundPhone() throws Exception {
		BackendServer.Account acc = open("13922220008");
		changeNumber("13922220008", "13922220009");
		synchronized (Jobs.server()) { // the stand-in answers nothing while held: the re-registration must not hold the screen
			long t = System.currentTimeMillis();
			idle();
			// Idling while the server is held must finish within five seconds.
			assertTrue(System.currentTimeMillis() - t < 5000);
		}
		// Read only after the lock is released, so the reply that ends the rebinding can arrive.
		assertEquals("恭喜您，改绑成功！", alert());
		assertEquals("13922220009", acc.phone);
		Jobs.until("re-registered", () -> "13922220009".equals(pref(R.string.pref_username_key)));
		// Rebinding keeps the uid the server already had for the account.
		assertEquals(acc.uid, pref(R.string.setting_reg_uid));
		// Settles the first rebinding before the second one starts.
		Jobs.quiet();
		// once more, and the re-registration gets no reply: the account keeps its uid
		changeNumber("13922220009", "13922220010");
		// With mobDown set the re-registration gets no reply; the finally clears the flag whatever
		// the checks do.
		Jobs.server().mobDown = true;
		try {
			Jobs.until("re-registered", () -> "13922220010".equals(pref(R.string.pref_username_key)));
			assertEquals(acc.uid, pref(R.string.setting_reg_uid));
			Jobs.quiet();
		} finally {
			Jobs.server().mobDown = false;
		}
	}

	@Test
	public void rechargeRowOpensTheCardScreen() {
		open("13922220010");
		row(R.id.setting_chong);
		assertTrue(shown() instanceof Chargefragment);
	}

	@Test
	public void balance() throws Exception {
		BackendServer.Account acc = open("13922220011");
		// Three decimals and a 300-minute package are set on the server's account before the
		// dialog asks for them.
		acc.balance = new BigDecimal("12.345");
		acc.packages.add(new BackendServer.Pkg(1, 300, "2099-01-01"));
		row(R.id.setting_nquery);
		View d = dlg("numquery");
		toastIs("更新信息成功!");
		assertEquals("手机号码：13922220011", text(d, R.id.querybalance_tv_phone));
		assertEquals("有效期至：" + acc.validate, text(d, R.id.querybalance_tv_validity));
		// 12.345 shows as 12.34: the third decimal is cut off, where rounding half up would give
		// 12.35.
		assertEquals("可用余额：12.34元", text(d, R.id.querybalance_tv_balance));
		assertEquals("剩余时间：300分钟", text(d, R.id.querybalance_tv_mouth_left_time));
		assertEquals("包月到期：2099-01-01", text(d, R.id.querybalance_tv_exp_time));
		// The call-back button leads on to the recharge card screen.
		tap(d, R.id.querybalance_btn_callBack);
		assertTrue(shown() instanceof Chargefragment);
	}

	@Test
	public void balanceErrors() throws Exception {
		BackendServer.Account acc = open("13922220012");
		// Each case turns on one fault, a frozen account, a validity date in the past or a wrong
		// password in UserConfig, and puts the other two back to good values, so each toast has a
		// single cause.
		String[][] cases = { { "frozen", "账户已被冻结,请联系客服人员!" }, { "expired", "账户已过有效期!" },
				{ "pwd", "参数错误,请联系客服人员!" } };
		for (String[] c : cases) {
			acc.frozen = c[0].equals("frozen");
			acc.validate = c[0].equals("expired") ? "2000-01-01" : "2099-01-01";
			UserConfig.getInstance().pwd = c[0].equals("pwd") ? "999999" : "123456";
			row(R.id.setting_nquery);
			View d = dlg("numquery");
			toastIs(c[1]);
			// After any failure the fields keep their placeholder text.
			assertEquals("可用余额：连接中", text(d, R.id.querybalance_tv_balance));
			assertEquals("有效期至：连接中", text(d, R.id.querybalance_tv_validity));
			// Cancel closes the dialog so the next row opens a fresh one.
			tap(d, R.id.btn_cancel);
		}
	}

	@Test
	public void statementAndCallRecords() {
		BackendServer.Account acc = open("13922220013");
		// Each row: the settings row, the page title, and the string resource holding the base
		// address the page loads.
		Object[][] rows = { { R.id.setting_mquery, "账户流水", R.string.string_chongzhi_url },
				{ R.id.setting_hquery, "话单查询", R.string.string_huadan_uri } };
		for (Object[] r : rows) {
			// Returns to the settings screen first, since each row replaces it with a web page.
			a.changeCurrentFragment(FragmentsAvailable.SETTINGS, null);
			row((Integer) r[0]);
			View v = shown().getView();
			assertEquals(r[1], text(v, R.id.zc_webcanvas_title));
			// The loaded address is the base address with phone and uid added as query parameters.
			assertEquals(a.getString((Integer) r[2]) + "?phone=13922220013&uid=" + acc.uid,
					shadowOf((WebView) v.findViewById(R.id.settingcontent2_dialog2_webview)).getLastLoadedUrl());
		}
	}

	@Test
	public void dialMode() {
		open("13922220014");
		row(R.id.setting_callset);
		View d = dlg("callset");
		CheckBox callBack = (CheckBox) d.findViewById(R.id.dialsetting_cb_fixationTransferCall);
		// Call-back is the mode checked by default.
		assertTrue(callBack.isChecked());
		// Choosing direct dial clears call-back, so the two boxes act as a pair.
		tap(d, R.id.dialsetting_cb_fixationDirectnessCall);
		assertFalse(callBack.isChecked());
		tap(d, R.id.btn_confirm);
		assertEquals("修改成功!", toast());
		// Direct dial is saved as mode 1.
		assertEquals(1, new ConfigManager(a).getDialMode());
		a.setAddresGoToDialerAndCall("10086", null, null);
		// In mode 1, dialling 10086 starts a system activity on the number with 999 before it,
		// giving tel:99910086.
		assertEquals("tel:99910086", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void otherSettings() throws Exception {
		BackendServer.Account acc = open("13922220015");
		// boxes and keys line up by index: each check box is saved under the preference key at the
		// same position.
		int[] boxes = { R.id.setting_other_boot, R.id.setting_other_num, R.id.setting_other_calltype, R.id.setting_answer_call };
		int[] keys = { R.string.pref_autostart_key, R.string.pref_show_num_key, R.string.pref_show_num_calltype,
				R.string.pref_answer_call };
		row(R.id.setting_shownum);
		View d = dlg("other");
		for (int i = 0; i < 4; i++) {
			assertEquals(i % 2 == 1, ((CheckBox) d.findViewById(boxes[i])).isChecked()); // defaults: off, on, off, on
			tap(d, boxes[i]);
		}
		tap(d, R.id.setting_other_sure);
		assertEquals("修改成功!", toast());
		for (int i = 0; i < 4; i++) {
			// Every box was tapped once, so each saved value is the opposite of its default: true
			// at indexes 0 and 2.
			assertEquals(i % 2 == 0, pref(keys[i]));
		}
		// "show my number" off: the call-back request asks the switch to hide it
		acc.balance = BigDecimal.ONE;
		a.setAddresGoToDialerAndCall("10086", null, null);
		// The call is placed through InCallActivity2, built from the intent the dialer started.
		Robolectric.buildActivity(InCallActivity2.class, shadowOf(a).getNextStartedActivity()).setup();
		Jobs.until("call", () -> Jobs.server().calls().stream().anyMatch(c -> c.uid == acc.uid));
		// echo false is what the show-number box, now off, turns into on the call request.
		assertFalse(Jobs.server().calls().stream().filter(c -> c.uid == acc.uid).findAny().get().echo);
	}

	@Test
	public void retrievePassword() throws Exception {
		BackendServer.Account acc = open("13922220016");
		acc.pwd = "abc123"; // changed on another phone: the one kept here is old
		row(R.id.setting_backpwd);
		View d = dlg("backPwd");
		tap(d, R.id.retakepwd_btn_key);
		type(d, R.id.retakepwd_et_key, code("13922220016"));
		tap(d, R.id.retakepwd_btn_getpwd);
		// The alert gives the password the server now holds, not the old one kept on the device.
		assertEquals("找回密码成功，您的密码是：abc123请牢记!", alert());
		// the screen is left while the request runs
		row(R.id.setting_backpwd);
		View d2 = dlg("backPwd");
		tap(d2, R.id.retakepwd_btn_key);
		// The code is also stored under string_backpwd_key; waiting until the server's last code
		// for this number equals it makes sure it is this round's code and not the first round's.
		String key = String.valueOf(pref(R.string.string_backpwd_key));
		Jobs.until("sms code", () -> key.equals(Jobs.server().lastSmsCode("13922220016")));
		type(d2, R.id.retakepwd_et_key, key);
		synchronized (Jobs.server()) { // the reply comes once the screen is gone
			d2.findViewById(R.id.retakepwd_btn_getpwd).performClick();
			// The activity is destroyed while the server is held, so the reply comes after the
			// screen is gone.
			ac.pause().stop().destroy();
		}
		// The test passes if settling the reply and running the main looper throw nothing.
		Jobs.quiet();
		idle();
	}

	@Test
	public void changePassword() throws Exception {
		BackendServer.Account acc = open("13922220017");
		row(R.id.setting_changepwd);
		View d = dlg("retakePwd");
		type(d, R.id.amendpwd_et_pwd, "123456");
		// The hyphen fails the letters-and-digits check before a code is needed.
		type(d, R.id.amendpwd_et_confirmpwd, "abc-123");
		tap(d, R.id.amendpwd_btn_amendPwd);
		assertEquals("密码只能包含数字和字母", alert());
		// Clears the recorded alerts so the message read next comes from a new alert.
		ShadowAlertDialog.reset();
		type(d, R.id.amendpwd_et_confirmpwd, "abc123");
		tap(d, R.id.amendpwd_btn_amendPwd);
		assertEquals("请输入正确的验证码", alert()); // no code asked for yet
		tap(d, R.id.amendpwd_btn_key);
		type(d, R.id.amendpwd_et_key, code("13922220017"));
		tap(d, R.id.amendpwd_btn_amendPwd);
		assertEquals("修改密码成功，您的密码是：abc123请牢记!", alert());
		// The new password is stored both on the server and in the local preference.
		assertEquals("abc123", acc.pwd);
		assertEquals("abc123", pref(R.string.pref_passwd_key));
	}

	@Test
	public void recommendToAPickedFriend() throws Exception {
		open("13922220018");
		ContentResolver r = a.getContentResolver();
		ContentValues v = new ContentValues();
		// Inserting the empty values creates a raw contact; its id then stays in v, so both data
		// rows below, name and phone, belong to it.
		v.put(Data.RAW_CONTACT_ID, ContentUris.parseId(r.insert(RawContacts.CONTENT_URI, v)));
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(Data.DATA1, "推荐好友甲");
		r.insert(Data.CONTENT_URI, v);
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Data.DATA1, "138-0013-8000");
		r.insert(Data.CONTENT_URI, v);
		ContactDB.Instance().setContact(0, 50);
		row(R.id.setting_tuijian);
		View d = dlg("recomm");
		// Seven digits are refused as a friend's number.
		type(d, R.id.recommand_et_phone, "1380013");
		tap(d, R.id.recommand_btn_confirm);
		assertEquals("请输入正确的好友手机号！", alert());
		tap(d, R.id.recommand_btn_friend);
		// Lets 200 ms of main-looper time pass before the pick intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The picker runs as its own activity from that intent; filtering by the name leaves the
		// contact at position 0.
		ActConectPeople p = Robolectric.buildActivity(ActConectPeople.class, pick).setup().get();
		type(p.findViewById(android.R.id.content), R.id.contacts_list_search_text, "好友甲");
		shadowOf((ListView) p.findViewById(R.id.contactsList)).performItemClick(0);
		assertEquals(List.of(a.getPackageName()), shadowOf(a).getBroadcastIntents().stream() // to this app only
				.filter(i -> "SettingRecomm_ACTION".equals(i.getAction())).map(Intent::getPackage).collect(Collectors.toList()));
		// Hands the picker's result code and intent back to the settings activity, which fills the
		// phone field from them.
		shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		idle();
		// The number typed as 138-0013-8000 comes back without its dashes.
		assertEquals("13800138000", text(d, R.id.recommand_et_phone));
		// the phone's SMS service, absent in Robolectric (divideMessage asks it for the subscription)
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (o, m, arg) -> m.getName().equals("asBinder") ? new Binder()
						: m.getReturnType() == int.class ? 1 : false));
		tap(d, R.id.recommand_btn_confirm);
		assertEquals("提示：推荐短信已发出！", toast());
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertEquals("http://biz.service.example/download/app/", sms.getText()); // over 70 characters: link sent alone
	}

	@Test
	public void helpAndTariffs() throws Exception {
		open("13922220019");
		row(R.id.setting_zhifei);
		assertTrue(shown() instanceof SettingMes);
		ExpandableListView l = (ExpandableListView) shown().getView().findViewById(R.id.help_center);
		// The help list's adapter is waited for before it is read.
		Jobs.until("help list", () -> l.getExpandableListAdapter() != null);
		assertEquals(3, l.getExpandableListAdapter().getGroupCount());
		assertEquals("资费说明", l.getExpandableListAdapter().getGroup(0));
		// The group is expanded before its first child is read.
		l.expandGroup(0);
		assertTrue(l.getExpandableListAdapter().getChild(0, 0).toString().startsWith("拨打国内电话每分钟0.10元"));
		// Back returns to the settings screen.
		row(R.id.help_back);
		assertTrue(shown() instanceof Setting_layoutFragment);
	}

	@Test
	public void about() throws Exception {
		open("13922220020");
		row(R.id.setting_about);
		View d = dlg("about");
		assertEquals("关于我们", text(d, R.id.zc_dialog_help_title));
		// The text arrives after the dialog opens, so it is waited for.
		Jobs.until("about text", () -> text(d, R.id.tv_information).startsWith("    示例电话是一款回拨电话软件"));
	}

	@Test
	public void hotlineAndWebsite() throws Exception {
		open("13922220021");
		// The hotline number is filled in after start-up; the row is tapped only once it is not
		// empty.
		Jobs.until("hotline", () -> !LinphoneActivity.kefu.equals(""));
		row(R.id.setting_kefu);
		assertEquals("示例通讯客服热线是 :4008001234", toast());
		Intent dial = shadowOf(a).getNextStartedActivity();
		// The row opens the dialer on the number rather than calling it.
		assertEquals(Intent.ACTION_DIAL + " tel:4008001234", dial.getAction() + " " + dial.getDataString());
		row(R.id.setting_uri);
		WebViewofguanggao w = Robolectric.buildActivity(WebViewofguanggao.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("http://vendor-site.example/", shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void update() throws Exception {
		open("13922220022");
		// An empty version makes the row report that no update is due.
		MSG.ver = "";
		row(R.id.setting_zaixian);
		assertEquals("当前已是最新版本!", toast());
		// setMSG then getInstance run the update check again, and its result lands in MSG.ver.
		MSG.getInstance().setMSG();
		MSG.getInstance(); // the update check again, the stand-in offering 2.3.0
		Jobs.until("update check", () -> MSG.ver.equals("2.3.0"));
		row(R.id.setting_zaixian);
		// Confirming the prompt starts the download, whose progress shows in the dialog tagged
		// recomm.
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_btn_confirm);
		View d = dlg("recomm");
		Jobs.until("progress", () -> text(d, R.id.progress_text).contains("%"));
		Jobs.until("install", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", i.getType());
		// The file handed to the installer must be 8192 bytes long.
		assertEquals(8192, new File(i.getData().getPath()).length());
		// a download over within a second, then one with no length (chunked): each ends in the install
		for (boolean chunked : new boolean[] { false, true }) {
			// First pass: no pause and a reply with a length; second pass: an 1100 ms pause and a
			// reply with no length.
			Jobs.server().apkPause = chunked ? 1100 : 0;
			Jobs.server().apkChunked = chunked;
			try {
				row(R.id.setting_zaixian);
				tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_btn_confirm);
				Jobs.until("install", () -> shadowOf(a).peekNextStartedActivity() != null);
				assertEquals(8192, new File(shadowOf(a).getNextStartedActivity().getData().getPath()).length());
			} finally {
				// Put back after each pass, whether or not it passed.
				Jobs.server().apkPause = 1100;
				Jobs.server().apkChunked = false;
			}
		}
	}

	@Test
	public void logoutAndItsCancel() {
		open("13922220023");
		// Push is resumed first, so the stopped state checked below comes from this logout.
		JPushInterface.resumePush(a);
		row(R.id.setting_exit);
		// Cancel leaves the dialog closed, the activity running, the phone kept and push on.
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.retakepwd_btn_cancel);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
		assertEquals("13922220023", UserConfig.getInstance().phone);
		assertFalse(JPushInterface.isPushStopped(a));
		row(R.id.setting_exit);
		// Confirming finishes the activity and resets the stored state: phone empty, uid 0,
		// first-launch flag false, extra accounts -1 and push stopped.
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_btn_confirm);
		assertTrue(a.isFinishing());
		assertEquals("", UserConfig.getInstance().phone);
		assertEquals(0, pref(R.string.setting_reg_uid));
		assertEquals(false, pref(R.string.first_launch_suceeded_once_key));
		assertEquals(-1, pref(R.string.pref_extra_accounts));
		assertTrue(JPushInterface.isPushStopped(a));
		// Push is turned back on once the check is done.
		JPushInterface.resumePush(a);
	}

	@Test
	public void boundRowsNeedABoundNumber() throws Exception {
		open("13922220024");
		// A stored uid of 0 counts as no bound number.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putInt(a.getString(R.string.setting_reg_uid), 0).commit();
		// These six rows refuse with a toast and stay on the settings screen.
		for (int r : new int[] { R.id.setting_resetlogin, R.id.setting_resetnum, R.id.setting_chong, R.id.setting_nquery,
				R.id.setting_mquery, R.id.setting_hquery }) {
			// Clears earlier toasts so the one read comes from this row.
			ShadowToast.reset();
			row(r);
			assertEquals("你的号码还未绑定!", toast());
			assertTrue(shown() instanceof Setting_layoutFragment);
		}
		// These two refuse with an alert, dismissed so the next row's alert is the latest.
		for (int r : new int[] { R.id.setting_backpwd, R.id.setting_changepwd }) {
			row(r);
			assertEquals("尚未注册绑定号码!请先注册绑定", alert());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// None of the dialogs behind the refused rows was ever added.
		for (String t : new String[] { "user", "num", "numquery", "backPwd", "retakePwd" }) {
			assertNull(dlg(t));
		}
	}

	@Test
	public void serviceRepliesThatFailAreNotTakenAsSuccess() throws Exception {
		// A reply with no update_addr: both parsers return -104.
		String noUpdateAddr = "{\"result\":\"0\",\"service_phone\":\"4008001234\",\"syslist\":[]}";
		assertEquals(-104, new JsonParser().parserAicallService(noUpdateAddr));
		assertEquals(-104, com.dorvanor.utils.JsonParser.getInstance().parserAicallService(noUpdateAddr));
		UserConfig c = UserConfig.getInstance();
		// Cleared first, so the array checked below is the one this parse filled.
		c.advertise_id = null;
		String six = "{\"result\":\"0\",\"update_addr\":\"http://www.example.com/a.apk\",\"service_phone\":\"4008001234\","
				+ "\"syslist\":[{\"id\":\"1\"},{\"id\":\"2\"},{\"id\":\"3\"},{\"id\":\"4\"},{\"id\":\"5\"},{\"id\":\"6\"}]}";
		assertEquals(0, new JsonParser().parserAicallService(six));
		assertEquals(6, c.msgCount);
		assertEquals("6", c.advertise_id[5]);
		// a reply whose connection times out midway is a failed read, not a shorter reply
		FilterInputStream cut = new FilterInputStream(new ByteArrayInputStream("{\"result\":\"0\",\"ba".getBytes())) {
			@Override
			public int read(byte[] b) throws IOException {
				int n = super.read(b);
				if (n < 0)
					throw new SocketTimeoutException("Read timed out");
				return n;
			}
		};
		try {
			Misc.getData(cut, "UTF-8");
			fail("truncated reply returned as whole");
		} catch (SocketTimeoutException e) {
		}
	}

	@Test
	public void settingDialogButtonsAfterTheScreenTurns() {
		ActivityController<FragmentActivity> ctl = Robolectric.buildActivity(FragmentActivity.class).setup();
		// A one-element array lets the anonymous listener raise the count.
		final int[] confirmed = { 0 };
		SettingDialogNotification d = new SettingDialogNotification();
		d.setButtonListener(new ButtonListener() {
			public void onClickConfirm() {
				confirmed[0]++;
			}

			public void onClickCancel() {
			}
		});
		d.show(ctl.get().getSupportFragmentManager(), "notify");
		idle();
		tap(d.getView(), R.id.dialog_btn_confirm);
		// The first confirm reaches the listener exactly once.
		assertEquals(1, confirmed[0]);
		// Recreating rebuilds the activity, and the dialog is found again under its tag.
		ctl.recreate();
		idle();
		SettingDialogNotification again = (SettingDialogNotification) ctl.get().getSupportFragmentManager().findFragmentByTag("notify");
		tap(again.getView(), R.id.dialog_btn_confirm);
		// After the turn only dismissal is checked: the confirm button must still close the
		// dialog.
		assertNull(ctl.get().getSupportFragmentManager().findFragmentByTag("notify"));
	}
}
