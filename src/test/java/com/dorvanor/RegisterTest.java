/*
 * Robolectric tests of app start and registration. setup() runs StartRun.launch and keeps the
 * started activities: index 2 is SetupActivity and index 1 the main LinphoneActivity, which one
 * test uses after registering. type() and click() act on a view without idling the looper, so
 * results are awaited through toast(), Jobs.until or Jobs.settle. toast() uses
 * ShadowToast.showedToast, which matches any toast shown so far, not only the latest one. Checks
 * use the default shared preferences, UserConfig, JPushInterface and the backend server's records.
 */
package com.dorvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.dorvanor.host.StartRun;
import com.dorvanor.setup.ForgetPwdActivity;
import com.dorvanor.setup.SetupActivity;
import com.dorvanor.tang.db.CallsLogUtils;
import com.dorvanor.tang.db.MSG;
import com.dorvanor.tang.set.UserConfig;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/**
	 * Runs after every test, including failed ones.
	 */
	@After
	public void quiet() throws Exception {
		Jobs.quiet();
	}

	Context app = Jobs.app();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	List<Activity> started;

	SetupActivity setup() throws Exception {
		started = StartRun.launch();
		return (SetupActivity) started.get(2);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void toast(final String text) throws Exception {
		Jobs.until("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/**
	 * Counts the INSTALL_SHORTCUT broadcasts sent by the application so far; used to show the
	 * shortcut is requested once.
	 */
	int shortcuts() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			n += "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void startDoesTheAppStartWork() throws Exception {
		// MSG.msg is set back to null and MSG.ver emptied by reflection so that ver only becomes
		// 2.3.0 if the start runs an update check.
		Field msg = MSG.class.getDeclaredField("msg"); // as in a new process: no update check done yet
		msg.setAccessible(true);
		msg.set(null, null);
		MSG.ver = "";
		// An outgoing call inserted before start; finding it first in CallsLogUtils shows that the
		// start loaded the call log.
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "13800000411");
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		setup();
		assertEquals("13800000411", CallsLogUtils.instance().getCallsLogs().get(0).contactNumber);
		assertTrue(JPushInterface.isInitialized());
		assertEquals(1, shortcuts());
		// Next to the single shortcut broadcast, the create-shortcut preference is set to 1.
		assertEquals(1, prefs.getInt(app.getString(R.string.pref_create_fast_key), 0));
		Jobs.until("update check", new Callable<Boolean>() {
			public Boolean call() {
				return "2.3.0".equals(MSG.ver);
			}
		});
		assertTrue(MSG.update_addr.endsWith("dorvanor-2.3.0.apk"));
		assertEquals("1.0", UserConfig.getInstance().v);
		((App) app).onCreate();
		Jobs.settle(200);
		assertEquals(1, shortcuts());
	}

	@Test
	public void smsCodeIsSentAndKept() throws Exception {
		SetupActivity s = setup();
		// Asking for a code with an empty phone field only prompts for the number.
		click(s, R.id.get_bt);
		toast("请输入手机号码");
		type(s, R.id.setup_username, "13700000421");
		click(s, R.id.get_bt);
		toast("发送成功，请注意查收");
		// The code the server last sent to this phone is stored as an int under the backpwd key,
		// so it is compared in string form.
		assertEquals(Jobs.server().lastSmsCode("13700000421"),
				String.valueOf(prefs.getInt(app.getString(R.string.string_backpwd_key), -1)));
		// A 5-digit number is refused.
		type(s, R.id.setup_username, "12345");
		click(s, R.id.get_bt);
		toast("非法操作");
	}

	@Test
	public void registerWithACardLandsOnTheMainScreenAndShowsTheBalance() throws Exception {
		// The card number and card password are typed into setup_password and setup_confirm_pwd,
		// so registering also spends this 50-credit card.
		Jobs.server().addCard("8800000431", "4321", 50);
		final SetupActivity s = setup();
		type(s, R.id.setup_username, "13700000431");
		click(s, R.id.get_bt);
		toast("发送成功，请注意查收");
		type(s, R.id.duanxin, Jobs.server().lastSmsCode("13700000431"));
		type(s, R.id.setup_password, "8800000431");
		type(s, R.id.setup_confirm_pwd, "4321");
		click(s, R.id.setup_apply);
		Jobs.until("setup finished", new Callable<Boolean>() {
			public Boolean call() {
				return s.isFinishing();
			}
		});
		assertTrue(ShadowToast.showedToast("充值成功"));
		// The server's uid for the account is stored as an int in preferences and as a string in
		// UserConfig.
		int uid = Jobs.server().account("13700000431").uid;
		assertEquals(uid, prefs.getInt(app.getString(R.string.setting_reg_uid), 0));
		assertTrue(prefs.getBoolean(app.getString(R.string.first_launch_suceeded_once_key), false));
		assertEquals("13700000431", UserConfig.getInstance().phone);
		assertEquals(uid + "", UserConfig.getInstance().uid);
		assertEquals("13700000431", JPushInterface.getAlias());
		assertEquals(Collections.singleton("1000"), JPushInterface.getTags());
		assertEquals("13700000431", prefs.getString(app.getString(R.string.pref_username_key), ""));
		assertTrue(LinphoneManager.getLc().getDefaultProxyConfig() != null);
		Jobs.until("echo calibration", new Callable<Boolean>() {
			public Boolean call() {
				return LinphoneManager.getLc().getEchoCalibrationCount() > 0;
			}
		});
		// Registration also sends a "getpic" broadcast.
		boolean getpic = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			getpic |= "getpic".equals(i.getAction());
		}
		assertTrue(getpic);

		// The main screen started with the app is still alive after setup finishes, and its
		// balance query dialog shows the card's 50.00.
		LinphoneActivity main = (LinphoneActivity) started.get(1);
		assertFalse(main.isFinishing());
		click(main, R.id.settings);
		Jobs.settle(100);
		click(main, R.id.chaxun_bt);
		Jobs.until("balance shown", new Callable<Boolean>() {
			public Boolean call() {
				TextView t = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.querybalance_tv_balance);
				return t != null && "可用余额：50.00元".equals(t.getText().toString());
			}
		});
	}

	@Test
	public void registerErrorsShowTheirToastAndKeepTheSetupScreen() throws Exception {
		SetupActivity s = setup();
		click(s, R.id.setup_apply);
		toast("请输入手机号码");
		type(s, R.id.setup_username, "13700000441");
		click(s, R.id.setup_apply);
		// No code has been requested for this phone yet, so any input counts as wrong.
		toast("请输入正确的验证码"); // no code asked for yet
		click(s, R.id.get_bt);
		toast("发送成功，请注意查收");
		type(s, R.id.duanxin, Jobs.server().lastSmsCode("13700000441") + "1");
		click(s, R.id.setup_apply);
		// A wrong code (the real one plus "1") must stop the checks before the card-number check.
		assertFalse(ShadowToast.showedToast("请输入充值卡号"));
		type(s, R.id.duanxin, Jobs.server().lastSmsCode("13700000441"));
		click(s, R.id.setup_apply);
		toast("请输入充值卡号");
		type(s, R.id.setup_password, "8800000441");
		click(s, R.id.setup_apply);
		toast("请输入充值卡密");
		type(s, R.id.setup_confirm_pwd, "4321");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the request fails locally; the saved NetworkInfo is restored
		// afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(s, R.id.setup_apply);
		toast("网络连接失败!");
		shadowOf(cm).setActiveNetworkInfo(net);
		click(s, R.id.setup_apply);
		// With the network back, the card reaches the server and is refused, since it was never
		// added.
		toast("充值卡无效或已被使用！");
		// A 5-digit phone number is refused here.
		type(s, R.id.setup_username, "12345");
		click(s, R.id.setup_apply);
		toast("手机号码错误,请重新输入!");
		// After all these failures the setup screen is still open and the first-launch flag is
		// unset.
		Jobs.settle(200);
		assertFalse(s.isFinishing());
		assertFalse(prefs.getBoolean(app.getString(R.string.first_launch_suceeded_once_key), false));
	}

	@Test
	public void forgottenPasswordIsFoundForAKnownPhone() throws Exception {
		SetupActivity s = setup();
		click(s, R.id.forget_pwd);
		Intent next = shadowOf(s).getNextStartedActivity();
		// The started intent is used to build ForgetPwdActivity, which the click alone does not
		// create.
		ForgetPwdActivity f = Robolectric.buildActivity(ForgetPwdActivity.class, next).setup().get();
		click(f, R.id.login_new);
		toast("手机号码不能为空");
		// 10 digits are rejected as a bad phone format.
		type(f, R.id.edit_phone, "1370000045");
		click(f, R.id.login_new);
		toast("手机号码格式不正确");
		Jobs.server().createAccount("13700000451", "654321");
		type(f, R.id.edit_phone, "13700000451");
		click(f, R.id.login_code);
		toast("发送成功，请注意查收");
		TextView code = (TextView) f.findViewById(R.id.login_code);
		// After a code is sent, the button is disabled and shows a countdown.
		assertFalse(code.isEnabled());
		assertTrue(code.getText().toString().startsWith("倒计时(1"));
		assertEquals(Jobs.server().lastSmsCode("13700000451"),
				String.valueOf(prefs.getInt(app.getString(R.string.string_backpwd_key), -1)));
		click(f, R.id.login_new);
		toast("请输入正确的验证码"); // no code typed
		type(f, R.id.edit_code, Jobs.server().lastSmsCode("13700000451"));
		click(f, R.id.login_new);
		// A known phone plus the right code gives a dialog showing the account's password, 654321.
		Jobs.until("password dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && "密码找回成功,您的密码为:654321".equals(
						String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
			}
		});
		// A phone with no account is refused, even with a valid code sent to another number.
		type(f, R.id.edit_phone, "13700000452");
		type(f, R.id.edit_code, Jobs.server().lastSmsCode("13700000451"));
		click(f, R.id.login_new);
		toast("账号不存在,请重新输入");
		click(f, R.id.tv_back);
		assertTrue(f.isFinishing());
	}
}
