/*
 * Process-wide holder for one LinphoneCore. createAndStart builds it once and loads the saved
 * account. getInstance and getLc throw until that has happened. destroy drops the reference, so a
 * later createAndStart builds a new core.
 */
package com.dorvanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/**
 * 进程内唯一的SIP核心（LinphoneCore），账户来自SipLoginManager保存的偏好设置
 */
public class LinphoneManager {
	private static LinphoneManager instance;

	private final Context mContext;
	private final LinphoneCore mLc = new LinphoneCore();

	private LinphoneManager(Context context) {
		// Keeps the application context, so the singleton does not hold on to the activity that
		// created it.
		mContext = context.getApplicationContext();
	}

	public static synchronized LinphoneManager createAndStart(Context context) {
		// Later calls ignore their context and return the existing manager without re-reading the
		// account; call initFromConf to pick up a changed account.
		if (instance == null) {
			instance = new LinphoneManager(context);
			instance.initFromConf();
		}
		return instance;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance == null)
			throw new RuntimeException("Linphone Manager should be created before accessed");
		return instance;
	}

	/** Drops the SIP core with its account and call logs (the end of the process). */
	public static synchronized void destroy() {
		instance = null;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneCore getLc() {
		// All static accessors synchronize on the class, so creation and lookup cannot interleave.
		return getInstance().mLc;
	}

	/**
	 * 读取已保存的账户（用户名、uid），设为默认代理配置；没有账户（或已退出，uid为0）时清空
	 */
	public void initFromConf() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String username = pref.getString(mContext.getString(R.string.pref_username_key), "");
		int uid = pref.getInt(mContext.getString(R.string.setting_reg_uid), 0);
		// A username of "1001" with uid 0 (logged out) clears the proxy. A proxy on the default
		// domain is set only when the username is non-empty and the uid is non-zero.
		if (username.length() == 0 || uid == 0) {
			mLc.setDefaultProxyConfig(null);
		} else {
			mLc.setDefaultProxyConfig(new LinphoneProxyConfig(username, mContext.getString(R.string.pref_domain_default)));
		}
	}
}
