/*
 * Stores SIP account credentials in the default shared preferences, then asks LinphoneManager to
 * reload its configuration from them. genericLogIn saves the account and reinitialises from
 * config. When a default proxy config exists, it then marks the first launch as succeeded if the
 * device has a built-in echo canceller or that flag is already set.
 */
package com.dorvanor.tang.set;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvanor.LinphoneManager;
import com.dorvanor.R;

import org.linphone.core.Log;
import org.linphone.mediastream.Hacks;

public class SipLoginManager {

	Context context;
	private SharedPreferences mPref;

	public SipLoginManager(Context context) {
		super();
		this.context = context;
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/***
	 * 注册sip账户的方法
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @param domain
	 *            域名
	 * @param uid
	 *            uid*/
	public void genericLogIn(String username, String password, String domain, int uid) {
		logIn(username, password, domain, false, uid);
	}

	private void logIn(String username, String password, String domain, boolean sending_authorized, int uid) {
		saveCreatedAccount(username, password, domain, uid);
		try {
			LinphoneManager.getInstance().initFromConf();
		} catch (Throwable e) {
			// Initialisation errors are logged and swallowed, so the proxy check below still runs.
			Log.e(e, "Error while initializing from config in first login activity");
		}
		if (LinphoneManager.getLc().getDefaultProxyConfig() != null)
			launchEchoCancellerCalibration(sending_authorized);
	}

	/**
	 * 保存账户信息到偏好设置
	 */
	public void saveCreatedAccount(String username, String password, String domain, int uid) {
		// The extra-accounts counter is read and incremented on every call.
		int newAccountId = mPref.getInt(context.getString(R.string.pref_extra_accounts), 0);
		writePreference(R.string.pref_extra_accounts, newAccountId + 1);

		// Both branches resolve to the same three keys, so each call overwrites username, password
		// and uid, and only the counter grows.
		if (newAccountId == 0) {
			writePreference(R.string.pref_username_key, username);
			writePreference(R.string.setting_reg_uid, uid);
			writePreference(R.string.pref_passwd_key, password);

		} else {
			writePreference(context.getString(R.string.pref_username_key), username);
			writePreference(context.getString(R.string.pref_passwd_key), password);
			writePreference(R.string.setting_reg_uid, uid);

		}
	}

	/**
	 * Each write commits on its own, so the keys saved by saveCreatedAccount are stored one at a
	 * time.
	 */
	private void writePreference(int key, String value) {
		mPref.edit().putString(context.getString(key), value).commit();
	}

	private void writePreference(String key, String value) {
		mPref.edit().putString(key, value).commit();
	}

	private void writePreference(int key, int value) {
		mPref.edit().putInt(context.getString(key), value).commit();
	}

	private void writePreference(int key, boolean value) {
		mPref.edit().putBoolean(context.getString(key), value).commit();
	}

	private void launchEchoCancellerCalibration(boolean sending_authorized) {
		// When neither condition holds, nothing is written and the flag stays as it was.
		if (Hacks.hasBuiltInEchoCanceller() || mPref.getBoolean(context.getString(R.string.first_launch_suceeded_once_key), false)) {
			success();
		}
	}

	public void success() {
		writePreference(R.string.first_launch_suceeded_once_key, true);
	}
}
