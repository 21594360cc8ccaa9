/*
 * Robolectric tests for the recharge screens. open() registers a user, builds LinphoneActivity,
 * opens the mine tab and clicks the given buttons in order. pay() fills in the card fields,
 * confirms, and returns either a toast shown at once or the message of the dialog that follows.
 * The tests cover chooser routing, card validation and server answers, the package list, the
 * paytype argument of each recharge-type row, the ad web page and the pay dialog. Tests that stop
 * the backend start a new one in finally and assign it to HostApp.server, so later tests have a
 * server to call.
 */
package com.dorvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvanor.host.BackendServer;
import com.dorvanor.host.HostApp;
import com.dorvanor.tang.set.source.ActMonthlyRecharge;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Recharge: charge chooser, recharge card, packages, recharge type, web page. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	/**
	 * Runs after every test, including failed ones.
	 */
	@After
	public void quiet() throws Exception {
		Jobs.quiet();
	}

	LinphoneActivity a;

	/** A registered user's main screen, mine tab open, then the given buttons clicked. */
	void open(String phone, int... ids) {
		Jobs.registered(phone, "123456");
		a = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		click(R.id.settings);
		// Each id is clicked in turn, and the looper is idled after each click, so each click acts
		// on the screen the previous one opened.
		for (int id : ids) {
			click(id);
		}
	}

	void click(int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	Fragment shown() {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types a card and confirms; returns the toast or the dialog the app answers with. */
	String pay(String card, String pwd) throws Exception {
		// Clearing earlier toasts and dialogs so that an answer left over from a previous pay()
		// call is never returned.
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		((TextView) a.findViewById(R.id.cardid)).setText(card);
		((TextView) a.findViewById(R.id.cardpwd)).setText(pwd);
		click(R.id.ok);
		// A toast present right after the click and idle is taken as the answer; otherwise the
		// answer is the message of an alert dialog that comes later.
		if (ShadowToast.getTextOfLatestToast() != null) {
			return ShadowToast.getTextOfLatestToast();
		}
		Jobs.until("answer to " + card, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void chooserRoutes() {
		open("13920000001", R.id.chonzhi_bt);
		assertTrue(shown() instanceof ChargechoseFragment);
		// Chooser routes: rl_guanfang opens the card screen, rl_alipay the packages, back returns
		// to the chooser and charge_back leaves it.
		click(R.id.rl_guanfang);
		assertTrue(shown() instanceof Chargefragment);
		click(R.id.back);
		click(R.id.rl_alipay);
		assertTrue(shown() instanceof PackagesFragment);
		click(R.id.back);
		assertTrue(shown() instanceof ChargechoseFragment);
		click(R.id.charge_back);
		assertTrue(shown() instanceof ActMonthlyRecharge);
	}

	@Test
	public void cardRechargeShowsInTheBalance() throws Exception {
		open("13920000002", R.id.chonzhi_bt, R.id.rl_guanfang);
		// The card screen is prefilled with the registered phone number.
		assertEquals("13920000002", text(R.id.phone));
		Jobs.server().addCard("8800000000001", "4321", 50);
		assertEquals("提交成功正在处理中，请在2分钟以后查询余额！", pay("8800000000001", "4321"));
		// After a successful payment both card fields are cleared.
		assertEquals("", text(R.id.cardid));
		assertEquals("", text(R.id.cardpwd));
		click(R.id.back);
		click(R.id.charge_back);
		click(R.id.chaxun_bt);
		final View query = a.getSupportFragmentManager().findFragmentByTag("numquery").getView();
		// The 50 credited by the card shows up in the balance query.
		Jobs.until("balance 50.00", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) query.findViewById(R.id.querybalance_tv_balance)).getText().toString()
						.equals("可用余额：50.00元");
			}
		});
	}

	@Test
	public void cardRulesAndAnswers() throws Exception {
		open("13920000003", R.id.chonzhi_bt, R.id.rl_guanfang);
		// A 9-digit and a 21-digit card number are both rejected, as is a 3-character password,
		// before anything is sent.
		assertEquals("请输入正确的充值卡号", pay("880000000", "4321"));
		assertEquals("请输入正确的充值卡号", pay("880000000000000000001", "4321"));
		assertEquals("请输入正确的充值卡密", pay("8800000000002", "432"));
		// This card was never added to the server, so the server rejects it; the next card is
		// accepted once and rejected when used again.
		assertEquals("充值卡无效或已被使用！", pay("8800000000002", "4321"));
		Jobs.server().addCard("8800000000003", "4321", 10);
		pay("8800000000003", "4321");
		assertEquals("充值卡无效或已被使用！", pay("8800000000003", "4321"));
		((TextView) a.findViewById(R.id.cardid)).setText("8800000000004");
		((TextView) a.findViewById(R.id.cardpwd)).setText("4321");
		// Cancel clears both fields.
		click(R.id.cancel);
		assertEquals("", text(R.id.cardid) + text(R.id.cardpwd));
		Jobs.server().stop();
		try {
			assertEquals("无法连接网络！", pay("8800000000004", "4321"));
		} finally {
			// A new server replaces the stopped one.
			HostApp.server = BackendServer.start();
		}
	}

	@Test
	public void packageListShowsTheStandInsPackages() throws Exception {
		open("13920000004", R.id.chonzhi_bt, R.id.rl_alipay);
		final ListView list = (ListView) a.findViewById(R.id.package_list);
		Jobs.until("packages", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		// Passing a null convertView builds a fresh row for position 1, the second package.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("50元包月", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("价格：50元", ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals("时长：30", ((TextView) row.findViewById(R.id.time)).getText().toString());
		Jobs.server().stop();
		try {
			// The list is reopened while the server is down, so the load fails and the failure
			// toast is expected.
			click(R.id.back);
			click(R.id.rl_alipay);
			Jobs.until("failure toast", new Callable<Boolean>() {
				public Boolean call() {
					return "获取套餐失败".equals(ShadowToast.getTextOfLatestToast());
				}
			});
		} finally {
			HostApp.server = BackendServer.start();
		}
	}

	@Test
	public void rechargeTypeRowsRoute() {
		open("13920000005");
		int[] rows = { R.id.settingcontent1_recharge_content1, R.id.settingcontent1_recharge_content2,
				R.id.settingcontent1_recharge_content3, R.id.settingcontent1_recharge_content5 };
		// paytypes[i] is the paytype argument that the Chargefragment opened by rows[i] must
		// carry.
		String[] paytypes = { "29", "36", "38", "98" };
		for (int i = 0; i < rows.length; i++) {
			// Each row click leaves the recharge-type screen, so it is reopened before every row.
			a.changeCurrentFragment(FragmentsAvailable.SET_CHONGZHI, null);
			shadowOf(Looper.getMainLooper()).idle();
			click(rows[i]);
			assertTrue(shown() instanceof Chargefragment);
			assertEquals(paytypes[i], shown().getArguments().getString("paytype"));
		}
		a.changeCurrentFragment(FragmentsAvailable.SET_CHONGZHI, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Row 4 is the one row that opens the package list instead of a Chargefragment.
		click(R.id.settingcontent1_recharge_content4);
		assertTrue(shown() instanceof PackagesFragment);
	}

	@Test
	public void webPageLoadsTheUrlWithAWayBack() {
		// The web page activity is started directly with the url extra; its WebView must load that
		// url, and goback must finish the activity.
		Intent i = new Intent(Jobs.app(), WebViewofguanggao.class).putExtra("url", "http://vendor-site.example/");
		WebViewofguanggao w = Robolectric.buildActivity(WebViewofguanggao.class, i).setup().get();
		assertEquals("http://vendor-site.example/", shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
		w.findViewById(R.id.goback).performClick();
		assertTrue(w.isFinishing());
	}

	@Test
	public void testPayDialogCanShow() {
		open("13920000006");
		new TestPayfragment().show(a.getSupportFragmentManager(), "pay");
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.getSupportFragmentManager().findFragmentByTag("pay").getView();
		assertEquals("话费直充", ((TextView) v.findViewById(R.id.zhichon)).getText().toString());
		assertEquals("包月套餐", ((TextView) v.findViewById(R.id.baoyue)).getText().toString());
		// Showing the dialog alone must not start any activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
