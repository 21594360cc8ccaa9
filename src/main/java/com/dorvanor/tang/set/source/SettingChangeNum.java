/*
 * Runs a dialog fragment for moving the account to a new phone number. The get-code button
 * generates a four-digit verification code, saves it in the default preferences and passes it with
 * the original number to Gettrimnum. The confirm button reloads that saved code, checks every
 * field in a fixed order and only then starts HttpTask against the change_phone endpoint. On
 * success the task stores the new credentials, resets the saved code to 0, and starts a SIP login
 * on a background thread.
 */
package com.dorvanor.tang.set.source;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvanor.Gettrimnum;
import com.dorvanor.R;
import com.dorvanor.tang.set.DialogManager;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.MySmsManager;
import com.dorvanor.tang.set.SipLoginManager;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.Util;
import com.dorvanor.utils.Log2;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingChangeNum extends DialogFragment {

	private Dialog dialog;
	private Context context;
	private View view;
	private Button btn_key;
	private Button btn_confirm;
	private Button btn_cancel;
	private EditText et_originalPhone;
	private EditText et_newPhone;
	private EditText et_originalPwd;
	private EditText et_key;
	private Handler handler;
	private SharedPreferences share;
	private SharedPreferences.Editor editor;
	private SharedPreferences share1;
	/**
	 * Last generated verification code; confirm reloads it from preferences rather than trusting
	 * this field, so the comparison still works if the fragment is recreated.
	 */
	private int key;
	private DialogManager dm ;
	private String phone ;
	private String pwd ;
	private MySmsManager sms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are opened in onCreate because both click handlers and HttpTask write
		// through this editor and read the saved code.
		share = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = share.edit();
		handler = new Handler();
		context = getActivity();
		share1 = getActivity().getSharedPreferences("yanzhengmashijian",
				Context.MODE_PRIVATE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 sms = new MySmsManager(getActivity());
		dm = new DialogManager(getActivity());
		view = inflater.inflate(R.layout.zc_dialog_settingcontent1_content3,
				null);
		et_originalPhone = (EditText) view
				.findViewById(R.id.changenumber_et_originalphone);
		// Prefills the original number from UserConfig, so the user normally edits only the new
		// number, password and code.
		et_originalPhone.setText(UserConfig.getInstance().phone);
		et_newPhone = (EditText) view
				.findViewById(R.id.changenumber_et_newphone);
		et_originalPwd = (EditText) view
				.findViewById(R.id.changenumber_et_originalPwd);
		et_key = (EditText) view.findViewById(R.id.changenumber_et_key);
		btn_key = (Button) view.findViewById(R.id.changenumber_btn_getkey);
		btn_key.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rejects a new number that is blank, equal to the original field's text, or
				// outside 8 to 20 characters after trimming; the equality test compares untrimmed
				// text.
				if ((et_newPhone.getText().toString().trim().equals(""))
						|| (et_newPhone.getText().toString()
								.equals(et_originalPhone.getText().toString()))
						|| (et_newPhone.getText().toString().trim().length() < 8)
						|| (et_newPhone.getText().toString().trim().length() > 20)) {
					Toast.makeText(SettingChangeNum.this.getActivity(),
							"请输入正确的新手机号", Toast.LENGTH_SHORT).show();
					et_newPhone.setFocusableInTouchMode(true);

				} else {

					// 新号码不能与当前绑定的号码相同
					UserConfig config = UserConfig.getInstance();
					// A second guard against the number already held in UserConfig, which may
					// differ from what the user typed into the original-number field.
					if (!Util.isNull(config.phone)) {
						if (et_newPhone.getText().toString()
								.equals(config.phone)) {
							Toast.makeText(SettingChangeNum.this.getActivity(),
									"请输入正确的新手机号", Toast.LENGTH_SHORT).show();
							return;
						}
					}

					// 生成验证码
					SecureRandom rand = new SecureRandom();
					// Draws 0 to 9999. Values below 1000 are multiplied by 9999 and reduced mod
					// 10000, so 7 becomes 69993 then 9993, and 123 becomes 1229877 then 9877.
					key = rand.nextInt(10000);
					if (key < 1000) {
						key = key * 9999;
					}
					key = (key & 0x7fffffff) % 10000;
					// Committed synchronously so the confirm handler can read it back with getInt.
					editor.putInt(getString(R.string.string_changenum_key), key);
					editor.commit();

					String akey = String.valueOf(key);

					Gettrimnum getyanzheng = new Gettrimnum(getActivity());
					// The code string is passed together with the original number, not the new
					// one.
					getyanzheng.yanzhengma(et_originalPhone.getText()
							.toString(), akey);
					Toast.makeText(SettingChangeNum.this.getActivity(),
							"正在向服务器发送请求。。。", Toast.LENGTH_LONG).show();

				}
			}
		});
		btn_confirm = (Button) view.findViewById(R.id.changenumber_btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String originalPhone = et_originalPhone.getText().toString()
						.trim();
				String newPhone = et_newPhone.getText().toString().trim();
				String password = et_originalPwd.getText().toString().trim();
				String inputKey = et_key.getText().toString().trim();
				// A stored 0 means no code is pending; this is also the value written after a
				// successful change.
				key = share.getInt(getString(R.string.string_changenum_key), 0);
				UserConfig configTemp = UserConfig.getInstance();
				Log.v("TAG", "响应事件");
				// Checks stop at the first failure, show one toast and mark that field focusable:
				// original number, new number, clash with the current number, empty password,
				// wrong password, code, then network.
				if (originalPhone.equals("") || originalPhone.length() < 8
						|| originalPhone.length() > 20) {
					Toast.makeText(SettingChangeNum.this.getActivity(),
							"请输入正确的 原手机号", Toast.LENGTH_SHORT).show();
					et_originalPhone.setFocusableInTouchMode(true);
				} else if (newPhone.equals("") || newPhone.equals(originalPhone)
						|| newPhone.length() < 8 || newPhone.length() > 20) {
					Toast.makeText(SettingChangeNum.this.getActivity(),
							"请输入正确的新手机号", Toast.LENGTH_SHORT).show();
					et_newPhone.setFocusableInTouchMode(true);
				} else if (!Util.isNull((configTemp.phone)) && et_newPhone
								.getText().toString()
								.equals(configTemp.phone)) {
					Toast.makeText(SettingChangeNum.this.getActivity(),
							"新手机号不能与当前手机号相同!", Toast.LENGTH_SHORT).show();
					et_newPhone.setFocusableInTouchMode(true);
				} else if (Util.isNull(password)) {
					Toast.makeText(SettingChangeNum.this.getActivity(),
							"请输入正确原设密码", Toast.LENGTH_SHORT).show();
					et_originalPwd.setFocusableInTouchMode(true);
				} else if (!Util.isNull((configTemp.pwd)) && !password.equals(configTemp.pwd)) {
					Toast.makeText(SettingChangeNum.this.getActivity(), "密码错误",
							Toast.LENGTH_SHORT).show();
					et_originalPwd.setFocusableInTouchMode(true);
				} else if (key == 0 || Util.isNull(inputKey)
						|| !inputKey.equals(String.valueOf(key))) {
					Toast.makeText(SettingChangeNum.this.getActivity(),
							"请输入正确的验证码", Toast.LENGTH_SHORT).show();
					et_key.setFocusableInTouchMode(true);
				} else if (!NetWorkUtils.isNetWorkAvailable(context)) {
					Toast.makeText(SettingChangeNum.this.getActivity(),
							"网络连接失败,请检查你的网络设置!", Toast.LENGTH_SHORT).show();
				} else {
					// The progress dialog is stored in a field so onPostExecute can dismiss it
					// when the request returns.
					dialog = ProgressDialog.show(getActivity(), "",
							"正在登陆,请稍候...");
					new HttpTask().execute("changenumber");
				}
			}
		});
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard using the code field's window before the dialog closes.
				imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
				SettingChangeNum.this.dismiss();
			}
		});

		return view;
	}

	/**
	 * Posts the change request off the UI thread and maps the server's result code to a dialog or
	 * toast in onPostExecute.
	 */
	private class HttpTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			// Parameter names and values are matched by index, so both arrays must keep the same
			// order.
			String[] key = { "pwd", "old_phone", "new_phone", "sign" };
			String[] value = { et_originalPwd.getText().toString(),
					et_originalPhone.getText().toString(),
					et_newPhone.getText().toString(),
					MD5.toMD5(et_originalPhone.getText().toString()+UserConfig.getInstance().getSec()) };
			Log2.i("----", "-----" + key[0]);
			Log2.i("----", "-----" + key[1]);
			Log2.i("----", "-----" + key[2]);
			Log2.i("----", "-----" + key[3]);
			Log2.i("----", "-----" + value[1]);
			Log2.i("----", "-----" + value[2]);
			Log2.i("----", "-----" + value[3]);
			// The execute argument is ignored; the endpoint and all values come from the live
			// EditTexts at the moment the task runs.
			return http.getJson(UserConfig.URLPREFIX + "/change_phone", key, value, 1);
		}

		@Override
		protected void onPostExecute(String result) {
			// Results that arrive after the fragment has left its activity are dropped before any
			// UI work.
			if (getActivity() == null) { // 界面已离开
				return;
			}
			// -104 is the fallback for a null response, unparsable JSON or a missing result field,
			// so the switch shows the parse-error toast in those cases.
			int doresult = -104;
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					doresult = json.optInt("result", -104);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			SettingChangeNum.this.dialog.dismiss();
			// 改绑手机号的结果码
			switch (doresult) {
			case 0:// 成功
				// The new number and password are copied into fields so the background thread
				// below can read them after the fragment is dismissed.
				phone = et_newPhone.getText().toString().trim();
				pwd = et_originalPwd.getText().toString().trim();

				dm.createDialogForConfirm("恭喜您，改绑成功！").show();
 
			
				// Uses the context captured in onCreate rather than getActivity(), so the
				// preference writes, registration call and SIP login do not depend on the fragment
				// after dismiss.
				new Thread(new Runnable(){

						@Override
						public void run() {
							editor.putString(context
									.getString(R.string.pref_username_key), phone);
							editor.putString(context
									.getString(R.string.pref_passwd_key), pwd);
							editor.putInt(context
									.getString(R.string.string_changenum_key), 0);
							JSONObject json = null;
							try {
								json = new JSONObject(new Reg().HttpReg(
										context, phone.toString(), pwd ));
							} catch (Exception e) {
								e.printStackTrace();
							}
							// If the registration response is missing or fails to parse, the
							// previously stored uid is kept; otherwise the uid comes from the
							// response, and optInt yields 0 when the field is absent.
							int uid = json == null ? share.getInt(context.getString(R.string.setting_reg_uid), 0)
									: json.optInt(context.getString(R.string.setting_reg_uid));
							editor.putInt(
									context.getString(R.string.setting_reg_uid),
									uid);
							// Commits the new username, password, reset code and uid together,
							// before UserConfig is updated and the SIP login runs with the new
							// number.
							editor.commit();
							UserConfig.getInstance().phone = phone;
							UserConfig.getInstance().uid = uid + "";

							SipLoginManager loginmanager = new SipLoginManager(
									context);
							loginmanager.genericLogIn(phone, pwd, "", uid);

						}
						
				}).start();
				// Runs on the UI thread right after the thread starts, without waiting for it.
				SettingChangeNum.this.dismiss();
			
				break;

			case -2:
				dm.createDialogForConfirm("密码错误,请重新输入！").show();
				break;

			case -10:
				Toast.makeText(getActivity(), "抱歉，服务器异常！",
						Toast.LENGTH_SHORT).show();
				break;
			case -104: // 无结果或解析失败
				Toast.makeText(getActivity(), "联网失败，数据解析错误！", Toast.LENGTH_SHORT)
						.show();
				break;
			case -4:
				dm.createDialogForConfirm("新手机号已经被注册绑定,已被注册绑定的手机号不能更改绑定!").show();
				break;
			case -6:
				Toast.makeText(getActivity(), "抱歉，Sign错误,请联系客服人员！", Toast.LENGTH_SHORT).show();
				break;

			case -3:
				dm.createDialogForConfirm("新手机号格式不正确！请检查您输入的新手机号！").show();
				
				break;

			case -5:
				dm.createDialogForConfirm("账户余额不足,不允许解绑!").show();
				break;
			// Any result code not listed above is reported as a network failure.
			default:
				Toast.makeText(getActivity(), "联网失败，请检查您的网络信号！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
