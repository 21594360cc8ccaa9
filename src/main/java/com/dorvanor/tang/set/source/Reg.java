/*
 * Sends a registration request and returns the raw reply. The three-argument form builds parallel
 * key and value arrays and passes them to HttpUtils.getJson. The one-argument form reads the saved
 * phone and password from the default SharedPreferences, applies MD5.toMD5 to the password and
 * calls the first form.
 */
package com.dorvanor.tang.set.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dorvanor.R;
import com.dorvanor.tang.db.Common;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.Misc;

public class Reg {
	@SuppressLint("NewApi")
	public String HttpReg(Context context, String num, String pwd) {
		HttpUtils http = new HttpUtils();
		// Keys come from string resources and must stay in the same order and count as the values
		// array below, since the two are passed as a pair.
		String[] keys = new String[] {
				context.getString(R.string.setting_reg_phone),
				context.getString(R.string.setting_reg_pwd),
				context.getString(R.string.setting_reg_agent_id),
				context.getString(R.string.setting_reg_v),
				context.getString(R.string.setting_reg_pv),
				context.getString(R.string.setting_reg_sign) };

		PackageManager manager = context.getPackageManager();
		// Stays null if the package lookup fails, and is then sent as the version value.
		String version = null;
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The agent id is read from the raw resource through Common.getValueForPro, keyed by the
		// same resource string used as its request key.
		String[] values = new String[] {
				num, // 手机号
				Misc.cryptDataByPwd(pwd),// 密码
				Common.getValueForPro(context.getResources().openRawResource(R.raw.aicall), context.getString(R.string.setting_reg_agent_id)),// 推广
				version,// 版本号
				"android",// 移动端类型
				MD5.toMD5(String.valueOf(num) + "<sign_key>") };//签名
		return http.getJson("http://mob.apphost.example:8899/reg", keys, values, 1);
	}

	public String HttpReg(Context context) {
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(context);
		String num = share.getString(
				context.getString(R.string.pref_username_key), "");
		// The stored password is hashed here and then passed through Misc.cryptDataByPwd again in
		// the other overload, so the server gets both transforms applied in that order.
		String pwd = MD5.toMD5(share.getString(
				context.getString(R.string.pref_passwd_key), ""));
		return HttpReg(context, num, pwd);
	}
}
