/*
 * Shows a dialog that rebinds the account to a new phone number using a four-digit verification
 * code. The code button stores a random code in the `key` field and default preferences, then
 * hands the code and phone to `Gettrimnum`. The login button runs `login()` on the entered fields
 * and, only if it returns 0 and the network is up, starts `HttpTask`. `HttpTask` maps the JSON
 * result code to a message; on 0 it fills the `UserConfig` singleton and starts user-type lookup
 * and SIP login on a new thread. `getProperties()` fills `UserConfig.partner` and `invite` from
 * the raw resource that `getByteArrayFromFile()` reads.
 */
package com.dorvanor.tang.set.source;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvanor.Gettrimnum;
import com.dorvanor.R;
import com.dorvanor.tang.set.MySmsManager;
import com.dorvanor.tang.set.SipLoginManager;
import com.dorvanor.tang.set.UserConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingChangeUser extends DialogFragment {
	private Button btnLogin, btnCancel, btn_key;
	private EditText et_phone, et_pwd, et_key;
	private UserConfig config;
	private Dialog dialog;
	private View view;
	private Context context;
	private SharedPreferences share, share1;
	private SharedPreferences.Editor editor;
	/**
	 * Holds 0 until a code has been requested; `login()` rejects input while it is 0, so the code
	 * button must be pressed before the login button.
	 */
	private int key = 0;
	private MySmsManager sms;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.zc_dialog_settingcontent1_content2,
				null);
		share = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// This separate preferences file is opened, but every write in this class goes through
		// `editor`, which belongs to the default preferences.
		share1 = getActivity().getSharedPreferences("yanzhengmashijian",
				Context.MODE_PRIVATE);
		editor = share.edit();
		sms = new MySmsManager(getActivity());
		et_phone = (EditText) view.findViewById(R.id.changelogin_et_phone);
		et_pwd = (EditText) view.findViewById(R.id.changelogin_et_pwd);
		et_key = (EditText) view.findViewById(R.id.retakepwd_et_key);
		btn_key = (Button) view.findViewById(R.id.retakepwd_btn_key);
		btn_key.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = et_phone.getText().toString().trim();
				if (phone.length()>0) {
					Random rand = new SecureRandom();
					// `nextInt(10000)` gives 0 to 9999.
					key = rand.nextInt(10000);
					// Any draw from 1 to 999 becomes 10000 minus the draw after the multiply and
					// modulo, e.g. 500 * 9999 = 4999500, and 4999500 % 10000 = 9500. A draw of 0
					// stays 0, which `login()` treats as no code.
					if (key < 1000) {
						key = key * 9999;
					}
					
					// The largest product is 999 * 9999 = 9989001, which fits in an int, so the
					// mask leaves the value unchanged and the modulo brings it back under 10000.
					key = (key & 0x7FFFFFFF) % 10000;
					// 保存验证码
					editor.putInt(getString(R.string.string_backpwd_key),
							key);
					// `commit()` writes synchronously, so the code is stored under the
					// `string_backpwd_key` resource name before it is sent.
					editor.commit(); 
					//发送验证码
					String akey=String.valueOf(key); 
					Gettrimnum getyanzheng=new Gettrimnum(getActivity()); 
					getyanzheng.yanzhengma(phone, akey);
					Toast.makeText(getActivity(), "正在向服务器发送请求。。。", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), "请输入手机号码",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		btnLogin = (Button) view.findViewById(R.id.changelogin_btn_login);
		btnCancel = (Button) view.findViewById(R.id.btn_cancel);

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// `login()` returns 0 only when every field check passes and the typed code
				// matches `key`.
				if (login() == 0) {
					// Applies StrictMode only above Froyo. The VM policy's `penaltyDeath` ends the
					// process when a leaked SQLite object is detected.
					if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) { // 可以设置一些严格模式
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
								.detectDiskReads().detectDiskWrites()
								.detectNetwork().penaltyLog().build();
						StrictMode.setThreadPolicy(policy);
						StrictMode.VmPolicy vmpolicy = new StrictMode.VmPolicy.Builder()
								.detectLeakedSqlLiteObjects().penaltyLog()
								.penaltyDeath().build();
						StrictMode.setVmPolicy(vmpolicy);
					}
					if (!NetWorkUtils.isNetWorkAvailable(context)) {
						Toast.makeText(getActivity(), "网络连接失败,请检查你的网络设置!",
								Toast.LENGTH_SHORT).show();
					} else {
						// Kept in the `dialog` field so that `onPostExecute` can dismiss it when
						// the request finishes.
						dialog = ProgressDialog.show(getActivity(), "",
								"正在登录,请稍候...");
						new HttpTask().execute("changeLogin");// 开启线程连接网络
					}
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard through the code field's window token before the dialog
				// closes.
				imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
				dismiss();
			}
		});
		return view;
	}

	/**
	 * Runs the checks in order and stops at the first failure, showing its toast and returning -1.
	 * For example, "0138…" fails the first-digit check, and a 10-digit number starting with 1
	 * fails the length check.
	 */
	public int login() {
		int login = -1;
		config = UserConfig.getInstance();
		if (et_phone.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(), "号码为空，请输入正确的手机号码",
					Toast.LENGTH_SHORT).show();
			et_phone.setFocusableInTouchMode(true);
		} else if (et_phone.getText().toString().charAt(0) != '1') {
			Toast.makeText(getActivity(),
					"请输入您正确的手机号码\n注意：手机号码请不要加0！", Toast.LENGTH_SHORT)
					.show();
			et_phone.setFocusableInTouchMode(true);
		} else if (et_phone.getText().toString().trim().length() != 11) {
			Toast.makeText(getActivity(),
					"请输入您正确的手机号码\n号码长度不对！", Toast.LENGTH_SHORT)
					.show();
			et_phone.setFocusableInTouchMode(true);
		} else if (et_pwd.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(), "请输入您的密码!", Toast.LENGTH_SHORT)
					.show();
			et_pwd.setFocusableInTouchMode(true);
		} else if (key == 0 || !et_key.getText().toString().trim().equals(String.valueOf(key))) {
			Toast.makeText(getActivity(), "请输入正确的验证码", Toast.LENGTH_SHORT)
					.show();
			et_key.setFocusableInTouchMode(true);
		} else {
			login = 0;
		}
		return login;
	}

	private class HttpTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			// String concatenation turns any return value into text. A null return becomes "null",
			// which does not parse as a JSON object and ends up as -104.
			result = ""
					+ new Reg().HttpReg(getActivity(), et_phone.getText()
							.toString(), et_pwd.getText().toString());
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			if (getActivity() == null) { // 界面已离开
				return;
			}

			JSONObject json = null;
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// -104 covers both a parse failure and a missing result key, because `optInt` falls
			// back to the given default.
			int doresult = json == null ? -104 : json.optInt(
					context.getString(R.string.setting_reg_result), -104);
			dialog.dismiss();
			switch (doresult) {
			case -104:
				Toast.makeText(getActivity(), "联网失败，数据解析错误！",
						Toast.LENGTH_SHORT).show();
				break;
			case -13:
				Toast.makeText(getActivity(), "抱歉，服务器错误！",
						Toast.LENGTH_SHORT).show();
				break;
			case -10:
				Toast.makeText(getActivity(), "抱歉，服务器异常！",
						Toast.LENGTH_SHORT).show();
				break;
			case -6:
				Toast.makeText(getActivity(), "抱歉，该程序签名无效！",
						Toast.LENGTH_SHORT).show();
				break;
			case -4:
				Toast.makeText(getActivity(), "请求改绑的手机号已被使用！",
						Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(getActivity(), "改绑的手机格式不正确！",
						Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(getActivity(), "输入的密码错误！",
						Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(getActivity(), "抱歉，登陆失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(context, "恭喜您，绑定成功！", Toast.LENGTH_LONG).show();
				// `uid` must hold a decimal integer, because the login thread below passes it to
				// `Integer.parseInt`, which throws otherwise.
				config.uid = json.optString(getString(R.string.setting_reg_uid));
				config.phone = et_phone.getText().toString();
				config.pwd = et_pwd.getText().toString();
				// User-type lookup and SIP login run on a plain thread, off the UI thread.
				new Thread() {
					@Override
					public void run() {

						config.getUserType(config.phone, context);
						new SipLoginManager(context).genericLogIn(
								config.phone,
								config.pwd, "",
								Integer.parseInt(config.uid));
					}
				}.start();
				dismiss();
				break;
			// Any result code not listed above is reported as a network failure.
			default:
				Toast.makeText(getActivity(), "联网失败，请检查您的网络信号！",
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * The `url` argument is only tested for null; the bytes always come from the raw resource
	 * `aicall`.
	 */
	public byte[] getByteArrayFromFile(String url) {
		byte[] byteArrayData = null;
		if (url != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			InputStream stream = getResources().openRawResource(R.raw.aicall);
			DataInputStream dis = null;
			try {
				if (stream != null) {
					dis = new DataInputStream(stream);
					// Copies one byte at a time until `read()` returns -1 at end of stream.
					for (;;) {
						int ch = dis.read();
						if (ch == -1) {
							break;
						}
						dos.writeByte((byte) ch);
					}
					byteArrayData = baos.toByteArray();
				}
			} catch (Exception e) {
			} finally {
				// Each close has its own try, so a failure closing one stream still lets the
				// others close.
				try {
					if (dis != null)
						dis.close();
				} catch (Exception e) {
				}
				try {
					if (dos != null)
						dos.close();
				} catch (Exception e) {
				}
				try {
					if (baos != null)
						baos.close();
				} catch (Exception e) {
				}
			}
		}
		return byteArrayData;
	}

	public void getProperties() {
		// Loads only while `invite` is empty, so a value already set is kept.
		if (UserConfig.invite.length() == 0) {
			byte[] fileByteArrayData = getByteArrayFromFile("/ico/aiCall.properties");
			String s = null;
			if (fileByteArrayData != null) {
				try {
					s = new String(fileByteArrayData, "UTF-8");
				} catch (Exception e) {
					s = new String(fileByteArrayData);
				}
				if (s != null) {
					// The text must contain a colon: part 0 becomes `partner` and part 1 becomes
					// `invite`. Text without one gives a single part, and `rs[1]` throws.
					String[] rs = s.split(":");
					UserConfig.partner = rs[0];
					UserConfig.invite = rs[1];
				}
			}
		}
	}
}
