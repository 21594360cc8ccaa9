/*
 * Main screen: one fragment at a time in fragmentContainer, plus five bottom tabs.
 * changeCurrentFragment builds a fresh fragment for a FragmentsAvailable value, records it in
 * currentFragment and highlights the owning tab through tabOf, which also drives the back key.
 * Start-up creates the SIP core, watches the system call log to refresh the history page, shows
 * the dialer, and then either runs the setup activity or fetches the hotline. Calls from the
 * dialer and from intercepted outgoing calls funnel into setAddresGoToDialerAndCall. The static
 * instance lets fragments reach the activity between onCreate and onDestroy.
 */
package com.dorvanor;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dorvanor.setup.SetupActivity;
import com.dorvanor.tang.db.CallsLogDB;
import com.dorvanor.tang.db.CallsLogUtils;
import com.dorvanor.tang.set.ConfigManager;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.JsonParser;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.Misc;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.source.ActMonthlyRecharge;
import com.dorvanor.tang.set.source.NetWorkUtils;
import com.dorvanor.tang.set.source.SettingMes;
import com.dorvanor.tang.set.source.SettingQuery;
import com.dorvanor.tang.set.source.SettingSupp;

import java.util.HashSet;
import java.util.Set;

/**
 * 主界面：碎片容器 + 底部五个菜单（拨号、通话记录、联系人、信息、我的）
 */
public class LinphoneActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Request code for the setup activity, checked in onActivityResult.
	 */
	private static final int FIRST_LOGIN_ACTIVITY = 101;
	/**
	 * ARGB colours for the selected tab background, the unselected background and the unselected
	 * text.
	 */
	private static final int TAB_ON_BG = 0xFF1976D2;
	private static final int TAB_OFF_BG = 0xFFF2F2F2;
	private static final int TAB_OFF_TEXT = 0xFF333333;

	private static LinphoneActivity instance;

	public static String kefu = "";     // 客服热线
	public static String sound = "123"; // 提示音地址，"123" 表示没有
	public static boolean isfirst;

	/**
	 * Main-looper handler; passing it to the ContentObserver makes onChange run on the main
	 * thread.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Stays UNKNOW until onCreate shows the first page.
	 */
	private FragmentsAvailable currentFragment = FragmentsAvailable.UNKNOW;
	/**
	 * Set through changeHistory; the call-log observer refreshes it only while it is added.
	 */
	private HistoryFragment historyFragment;
	private TextView dialerTab, historyTab, contactsTab, chatTab, mineTab;
	private TextView[] tabs;
	private ContentObserver callLogObserver;

	public static LinphoneActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else, so fragments created during onCreate can reach instance().
		instance = this;
		// SIP 核心（设置向导和回声校准都要用）
		LinphoneManager.createAndStart(this);
		// SIP 核心有了才能把它的通话记录导入手机通话记录（App 启动时核心还没有）
		((App) getApplication()).setList();
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		dialerTab = (TextView) findViewById(R.id.dialer);
		historyTab = (TextView) findViewById(R.id.tonghuajilu);
		contactsTab = (TextView) findViewById(R.id.contacts);
		chatTab = (TextView) findViewById(R.id.chat);
		mineTab = (TextView) findViewById(R.id.settings);
		// selectMenu walks this array, so it must hold every tab that selectMenu can pick.
		tabs = new TextView[] { dialerTab, historyTab, contactsTab, chatTab, mineTab };
		for (TextView tab : tabs) {
			tab.setOnClickListener(this);
		}

		callLogObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				// Each change reloads every call-log row into CallsLogUtils, which the dialer
				// search also reads.
				CallsLogUtils.instance().setCallsLogs(new CallsLogDB(LinphoneActivity.this).getAllCallsLog());
				if (historyFragment != null && historyFragment.isAdded()) {
					historyFragment.changeData();
				}
			}
		};
		// The true flag also reports changes on URIs below CONTENT_URI.
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);

		// The dialer is shown on every launch; a call intent handled below replaces it with a
		// dialer that carries the number.
		changeCurrentFragment(FragmentsAvailable.DIALER, null);

		// This preference marks a completed registration. Without it, setup runs, and its result
		// decides whether the app continues or quits.
		boolean registered = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.first_launch_suceeded_once_key), false);
		if (registered) {
			queryTxt();
		} else {
			startActivityForResult(new Intent(this, SetupActivity.class), FIRST_LOGIN_ACTIVITY);
		}

		// Handles a call request carried by the launching intent, for example one forwarded with
		// its extras by LinphoneLauncherActivity.
		handleCallIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls see the newest intent instead of the one that
		// created the activity.
		setIntent(intent);
		handleCallIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FIRST_LOGIN_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				queryTxt();
			} else {
				// 未完成注册就返回：退出软件
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the observer no longer fires into a
		// destroyed activity.
		getContentResolver().unregisterContentObserver(callLogObserver);
		instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 子页面返回到所属菜单的首页，各菜单首页返回到拨号
		if (keyCode == KeyEvent.KEYCODE_BACK && currentFragment != FragmentsAvailable.DIALER) {
			// On CHAT, tabOf gives CHATLIST, so back goes to the chat list. On CHATLIST, tabOf
			// returns the page itself, so back goes to DIALER. On DIALER, the next branch finishes
			// the activity. Pages change through changeCurrentFragment, not by popping the back
			// stack.
			FragmentsAvailable root = tabOf(currentFragment);
			changeCurrentFragment(root == currentFragment ? FragmentsAvailable.DIALER : root, null);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialer:
			changeCurrentFragment(FragmentsAvailable.DIALER, null);
			break;
		case R.id.tonghuajilu:
			changeCurrentFragment(FragmentsAvailable.HOMEHISTORY, null);
			break;
		case R.id.contacts:
			displayContacts(false);
			break;
		case R.id.chat:
			changeCurrentFragment(FragmentsAvailable.CHATLIST, null);
			break;
		case R.id.settings:
			// The "我的" tab opens the HISTORY value, which changeCurrentFragment maps to
			// ActMonthlyRecharge.
			changeCurrentFragment(FragmentsAvailable.HISTORY, null);
			break;
		default:
			break;
		}
	}

	/**
	 * CallReceiver 拦截的外拨：extra "bundle" = {"phone", "start": true}
	 */
	private void handleCallIntent(Intent intent) {
		Bundle bundle = intent.getBundleExtra("bundle");
		if (bundle != null && bundle.getBoolean("start")) {
			// Removed so that handling the same intent again does not dial a second time.
			intent.removeExtra("bundle");
			// The bundle becomes the dialer's arguments, so its "phone" fills the field.
			// currentFragment is then DIALER, so the call below does not replace the page again.
			changeCurrentFragment(FragmentsAvailable.DIALER, bundle);
			setAddresGoToDialerAndCall(bundle.getString("phone"), null, null);
		}
	}

	/**
	 * 切换显示的页面，bundle 作为碎片参数
	 */
	public void changeCurrentFragment(FragmentsAvailable newFragmentType, Bundle extras) {
		Fragment fragment;
		// Every call builds a new fragment instance. Values without a case here, such as CONTACT
		// or UNKNOW, return with nothing changed.
		switch (newFragmentType) {
		case DIALER:
			fragment = new DialerFragment();
			break;
		case HOMEHISTORY:
			fragment = new HistoryFragment();
			break;
		case HISTORY_DETAIL:
			fragment = new HistoryDetailFragment();
			break;
		case CONTACTS:
			fragment = new ContactsFragment();
			break;
		case EDIT_CONTACT:
			fragment = new EditContactFragment();
			break;
		case CHATLIST:
			fragment = new ChatListFragment();
			break;
		case CHAT:
			fragment = new JChatroomFragment();
			break;
		case HISTORY:
			fragment = new ActMonthlyRecharge();
			break;
		case SETTINGS:
			fragment = new Setting_layoutFragment();
			break;
		case SET_MES:
			fragment = new SettingMes();
			break;
		case SET_QUERY:
			fragment = new SettingQuery();
			break;
		case CHARGE_CHOOSE:
			fragment = new ChargechoseFragment();
			break;
		case CHARGE:
		case SET_CHONGZHIKA:
			fragment = new Chargefragment();
			break;
		case SET_CHONGZHI:
			fragment = new SettingSupp();
			break;
		case PACKAGES:
		case SET_ALIPAY:
			fragment = new PackagesFragment();
			break;
		default:
			return;
		}
		// Arguments are set before the fragment is added; null extras leave it without arguments.
		fragment.setArguments(extras);
		// Updated before the commit, so onKeyDown and setAddresGoToDialerAndCall see the new page
		// at once.
		currentFragment = newFragmentType;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, fragment);
		if (newFragmentType.shouldAddToBackStack()) {
			transaction.addToBackStack(newFragmentType.toString());
		}
		// commitAllowingStateLoss lets a switch go through even after the state has been saved, at
		// the cost of losing it if the activity is restored.
		transaction.commitAllowingStateLoss();
		selectMenu(newFragmentType);
	}

	/**
	 * 页面所属的底部菜单
	 */
	private static FragmentsAvailable tabOf(FragmentsAvailable value) {
		// Every value not listed, DIALER and UNKNOW included, belongs to the dialer tab.
		switch (value) {
		case HOMEHISTORY:
		case HISTORY_DETAIL:
			return FragmentsAvailable.HOMEHISTORY;
		case CONTACTS:
		case CONTACT:
		case EDIT_CONTACT:
			return FragmentsAvailable.CONTACTS;
		case CHATLIST:
		case CHAT:
			return FragmentsAvailable.CHATLIST;
		case HISTORY:
		case SETTINGS:
		case SET_MES:
		case SET_QUERY:
		case CHARGE_CHOOSE:
		case CHARGE:
		case SET_CHONGZHIKA:
		case SET_CHONGZHI:
		case PACKAGES:
		case SET_ALIPAY:
			return FragmentsAvailable.HISTORY;
		default:
			return FragmentsAvailable.DIALER;
		}
	}

	/**
	 * 高亮页面所属的底部菜单
	 */
	public void selectMenu(FragmentsAvailable menuToSelect) {
		TextView selected;
		// Accepts any page, not only tab roots, because it maps through tabOf first.
		switch (tabOf(menuToSelect)) {
		case HOMEHISTORY:
			selected = historyTab;
			break;
		case CONTACTS:
			selected = contactsTab;
			break;
		case CHATLIST:
			selected = chatTab;
			break;
		case HISTORY:
			selected = mineTab;
			break;
		default:
			selected = dialerTab;
			break;
		}
		// Exactly one tab ends up selected; all the others get the off colours.
		for (TextView tab : tabs) {
			boolean on = tab == selected;
			tab.setSelected(on);
			tab.setBackgroundColor(on ? TAB_ON_BG : TAB_OFF_BG);
			tab.setTextColor(on ? Color.WHITE : TAB_OFF_TEXT);
		}
	}

	/**
	 * 拨打号码（拨号盘、通话记录、拦截的外拨共用），按设置的拨号方式：
	 * 1 直拨（系统拨号，加 999 前缀让 CallReceiver 放行），2 回拨，4 有网络时回拨否则直拨，其他直拨
	 */
	public void setAddresGoToDialerAndCall(String number, String name, Uri photo) {
		// A null or empty number shows a toast and returns before anything changes.
		if (number == null || number.length() == 0) {
			Toast.makeText(this, "请输入号码", Toast.LENGTH_SHORT).show();
			return;
		}
		// When called from another page, switches to the dialer with the number as its "phone"
		// argument.
		if (currentFragment != FragmentsAvailable.DIALER) {
			Bundle extras = new Bundle();
			extras.putString("phone", number);
			changeCurrentFragment(FragmentsAvailable.DIALER, extras);
		}
		// Mode 2 always opens InCallActivity2 with the number as extra "phone". Mode 4 does so
		// only when a network is available; with no network it falls to the else branch and dials
		// directly.
		int mode = new ConfigManager(this).getDialMode();
		if (mode == 2 || (mode == 4 && NetWorkUtils.isNetWorkAvailable(this))) {
			Intent intent = new Intent(this, InCallActivity2.class);
			intent.putExtra("phone", number);
			startActivity(intent);
		} else {
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:999" + number)));
		}
	}

	public void changeHistory(HistoryFragment fragment) {
		// Stores the fragment that the call-log observer refreshes.
		historyFragment = fragment;
	}

	public void displayContacts(boolean chatOnly) {
		changeCurrentFragment(FragmentsAvailable.CONTACTS, null);
	}

	public void setTag(String tag) {
		Set<String> tags = new HashSet<String>();
		tags.add(tag);
		// Passes a one-element tag set to JPush.
		JPushInterface.setTags(getApplicationContext(), tags);
	}

	public void setAlias(String alias) {
		JPushInterface.setAlias(getApplicationContext(), alias);
	}

	/**
	 * 回声校准，可在任意线程调用
	 */
	public void startEcCalibration() {
		// getLc throws a RuntimeException if LinphoneManager was never created; onCreate creates
		// it.
		LinphoneManager.getLc().startEchoCalibration();
	}

	public void exit() {
		finish();
	}

	/**
	 * 屏幕像素：[0] 高，[1] 宽
	 */
	public int[] getpx() {
		int[] px = new int[2];
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		px[0] = dm.heightPixels;
		px[1] = dm.widthPixels;
		return px;
	}

	/**
	 * 获取客服热线和提示音（与图片广告同一 adapi.php 应答）
	 */
	private void queryTxt() {
		final UserConfig config = UserConfig.getInstance();
		// The user config is loaded on the calling thread before the request thread starts, so run
		// reads populated fields.
		config.getUserConfig(getApplicationContext());
		new Thread() {
			public void run() {
				String[] keys = { "uid", "password", "code" };
				// The password goes through Misc.cryptDataByPwd, and "code" is an MD5 of the uid
				// joined to a fixed string.
				String[] values = { config.uid, Misc.cryptDataByPwd(config.pwd),
						MD5.toMD5(config.uid + "YOUR_API_SALT") };
				String re = new HttpUtils().getJson("http://biz.app.example/adapi.php", keys, values, 1);
				// A null response is dropped without notice; parsing runs on this background
				// thread.
				if (re != null) {
					// 解析时存入 kefu 并下载提示音；文字广告没有显示的地方
					new JsonParser().parserquerytxt(re);
				}
			}
		}.start();
	}
}
