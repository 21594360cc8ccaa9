/*
 * Shows a dialog where the user enters a phone number, a verification code, a password and its
 * confirmation, then registers or logs in over the network. The code button makes a random number
 * below 10000, saves it in the default preferences and passes it with the phone number to
 * Gettrimnum. The save button runs login() for local checks, then checks the network and the
 * code's age against a time kept in a second preference file, and only then starts HttpTask.
 * HttpTask maps the server's result code to a toast, and on success it stores the credentials in
 * preferences and UserConfig and starts the follow-up login. getProperties separately loads
 * partner and invite values from a bundled raw resource.
 */
package com.dorvanor.tang.set.source;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dorvanor.LinphoneActivity;
import com.dorvanor.R;
import com.dorvanor.setup.SetupActivity;
import com.dorvanor.tang.set.MySmsManager;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingReg extends DialogFragment {
	private View view;
	private UserConfig config;
	private SharedPreferences share;
	private SharedPreferences verifyPrefs;
	/**
	 * One editor on the default preferences serves both the code button and HttpTask's success
	 * branch, and each of them commits its own writes.
	 */
	private SharedPreferences.Editor editor;
	private EditText et_phone;
	private EditText et_pwd;
	private EditText et_confirmpwd;
	private MySmsManager sms;
	private Dialog dialog;
	private Context context;
	private EditText et_key;
	/**
	 * Last generated code; login() does not read this field but the copy saved in preferences, so
	 * only the saved value decides a match.
	 */
	private int key = 0;
	private Button btn_key;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.zc_dialog_settingcontent1_content1,
				null);
		context = getActivity();
		sms = new MySmsManager(getActivity());
		share = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// This separate preference file holds the "settime" timestamp that the save button
		// compares with the current time.
		verifyPrefs = getActivity().getSharedPreferences("yanzhengmashijian", Context.MODE_PRIVATE);
		editor = share.edit();
		view = inflater.inflate(R.layout.zc_dialog_settingcontent1_content1,
				null);
		et_key = (EditText) view.findViewById(R.id.retakepwd_et_key);
		et_phone = (EditText) view.findViewById(R.id.bindmobile_et_phone);
		et_pwd = (EditText) view.findViewById(R.id.bindmobile_et_pwd);
		et_confirmpwd = (EditText) view
				.findViewById(R.id.bindmobile_et_confirmpwd);
		Button btn = (Button) view.findViewById(R.id.bindmobile_button_save);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_key = (Button)view.findViewById(R.id.retakepwd_btn_key);
		btn_key.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No code is made for an empty number; only length is tested here, and the format
				// checks wait for login().
				String phone = et_phone.getText().toString().trim();
				if(phone.length() > 0){
					Random rand = new SecureRandom();					
					key = rand.nextInt(10000);
					if(key < 1000){
						key *= 9999;
					}
					// The result always lands in 0..9999: a draw of 500 is below 1000, becomes 500
					// * 9999 = 4999500, and the modulo leaves 9500, while a draw of 4321 stays
					// 4321.
					key = (key & 0x7fffffff) % 10000;
					String akey = String.valueOf(key);
					// Committed at once so that login() can compare against it even after the
					// dialog is rebuilt.
					editor.putInt(getString(R.string.string_backpwd_key), key);
					editor.commit();
					Gettrimnum getyanzheng = new Gettrimnum(getActivity());
					getyanzheng.yanzhengma(phone, akey);
					Toast.makeText(getActivity(), "正在向服务器发送请求。。。",Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getActivity(), "请输入手机号码", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		// Prefills the phone field from the shared UserConfig singleton when it already holds a
		// number.
		config = UserConfig.getInstance();
		String phone = config.phone;
		if (!Util.isNull(phone)) {
			et_phone.setText(phone);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int result = login(et_phone, et_pwd, et_confirmpwd);
				if (result == 0) {
					if (!NetWorkUtils.isNetWorkAvailable(getActivity())) {
						Toast.makeText(getActivity(), "网络连接失败!", Toast.LENGTH_SHORT)
								.show();
					} else {	
						// -1 means no timestamp was stored, and then the age check is skipped;
						// otherwise a code older than 120000 ms (two minutes) stops the attempt
						// before any request.
						long gettime = verifyPrefs.getLong("settime", -1); 
						if(gettime != -1){
							long nowtime = System.currentTimeMillis();
							if(nowtime - gettime > 1000*120){
								Toast.makeText(context, "验证码超时，请重新获取", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						// The progress dialog is kept in a field because HttpTask.onPostExecute
						// dismisses it once the reply arrives.
						dialog = ProgressDialog.show(getActivity(), "",
								"正在登录,请稍候...");
						new HttpTask().execute("login");
					}
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE );  
				// The keyboard is hidden through the code field's window token before dismissing,
				// so it does not stay open over the screen underneath.
				imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0); 
				dismiss();				
			}
		});
		return view;
	}

	/**
	 * 验证输入内容
	 * 
	 * @return result 0:验证通过 -1:验证失败
	 */
	public int login(EditText et_phone, EditText et_pwd, EditText et_confirmpwd) {
		// Stays -1 on every failed check, so a caller proceeds only on an explicit 0.
		int result = -1;
		UserConfig config = UserConfig.getInstance();
		// Validation runs only when config.phone or config.uid is non-empty; when both are empty
		// the bound-phone toast is shown and -1 is returned.
		if (!(config.phone.equals("") && config.uid.equals(""))) {
			if (et_phone.getText().toString().trim().equals("")) {
				Toast.makeText(getActivity(), "号码为空，请输入正确的手机号码",
						Toast.LENGTH_SHORT).show();
				et_phone.setFocusableInTouchMode(true);
			} else {
				String inputKey = et_key.getText().toString().trim();
				int savedKey = share.getInt(
						getString(R.string.string_backpwd_key), 0);
				// A stored value of 0 counts as "no code issued", so any input is rejected until
				// the code button has saved a nonzero code.
				if (!inputKey.equals(String.valueOf(savedKey))|| savedKey==0) {
					Toast.makeText(getActivity(), "验证码错误！", Toast.LENGTH_SHORT)
							.show();
					et_key.setFocusableInTouchMode(true);
					return result;
				}
				// The checks run in order and stop at the first failure: leading digit 1, then
				// exactly 11 characters, then non-empty password, non-empty confirmation, equal
				// passwords, and finally a minimum length of 6.
				if (et_phone.getText().toString().charAt(0) != '1') {
					Toast.makeText(getActivity(),
							"请输入您正确的手机号码\n注意：手机号码请不要加0",
							Toast.LENGTH_SHORT).show();
					et_phone.setFocusableInTouchMode(true);
				} else if (et_phone.getText().toString().trim().length() != 11) {
					Toast.makeText(getActivity(), "请输入您正确的手机号码\n号码长度不对！",
							Toast.LENGTH_SHORT).show();
					et_phone.setFocusableInTouchMode(true);
				} else if (et_pwd.getText().toString().trim().equals("")) {
					Toast.makeText(getActivity(), "请输入您的密码!", Toast.LENGTH_SHORT)
							.show();
					et_pwd.setFocusableInTouchMode(true);
				} else if (et_confirmpwd.getText().toString().trim().equals("")) {
					Toast.makeText(getActivity(), "请确认您的密码!", Toast.LENGTH_SHORT)
							.show();
					et_confirmpwd.setFocusableInTouchMode(true);
				} else if (!et_pwd.getText().toString().trim()
						.equals(et_confirmpwd.getText().toString().trim())) {
					Toast.makeText(getActivity(), "两次输入的密码不一致！",
							Toast.LENGTH_SHORT).show();
					et_confirmpwd.setFocusableInTouchMode(true);
				} else if (et_pwd.length() < 6 || et_confirmpwd.length() < 6) {
					Toast.makeText(getActivity(), "密码太弱了，请输入6位数以上的密码！",
							Toast.LENGTH_SHORT).show();
				} else {
					result = 0;
				}
			}
		} else {
			Toast.makeText(getActivity(), "手机已绑定，如有必要请更改绑定！",
					Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	/**
	 * 联网进行注册动作
	 * */
	private class HttpTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// The concatenation with "" makes the task's result a String in every case, so
			// onPostExecute's null check never sees null from here.
			return "" + new Reg().HttpReg(getActivity(), et_phone.getText()
					.toString(), et_pwd.getText().toString());
		}

		@Override
		protected void onPostExecute(String result) {
			// The reply can arrive after the fragment is detached, and getString() and the toasts
			// below need an attached activity.
			if (getActivity() == null) { // 界面已离开
				return;
			}
			JSONObject json = null;
			// -14 is kept when the reply cannot be parsed or lacks the result field, which falls
			// through to the default "network failed" toast.
			int doresult = -14;
			if (result != null) {
				try {
					json = new JSONObject(result);
					doresult = Integer.parseInt(json.optString(
							getString(R.string.setting_reg_result), "-14"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.v("TAG", "" + doresult);
			dialog.dismiss();
			switch (doresult) {
			case 0:
				Toast.makeText(getActivity(), "恭喜您，登陆成功！", Toast.LENGTH_LONG)
						.show();
				// A missing uid becomes 0; it is saved under the same key the reply used, together
				// with the phone as username, the password and the first-launch flag.
				int uid = json.optInt(getString(R.string.setting_reg_uid), 0);
				editor.putInt(getString(R.string.setting_reg_uid), uid);
				editor.putString(getString(R.string.pref_username_key),
						et_phone.getText().toString());
				editor.putString(getString(R.string.pref_passwd_key), et_pwd
						.getText().toString());
				editor.putBoolean(
						getString(R.string.first_launch_suceeded_once_key),
						true);
				editor.commit();
				// 保存设置信息
				config.uid = uid + "";
				config.pwd = et_pwd.getText().toString();
				config.setPhone(et_phone.getText().toString());
				// getUserType and echo calibration run off the UI thread, after config already
				// holds the new phone number.
				new Thread() {
					@Override
					public void run() {
						config.getUserType(config.phone, context);
						LinphoneActivity.instance().startEcCalibration();
					}
				}.start();
				// The follow-up login runs only while a SetupActivity instance exists; otherwise
				// the saved preferences are the only result.
				if (SetupActivity.instance() != null) {
					SetupActivity.instance().genericLogIn(config.phone,
							config.pwd, "", uid);
				}
				break;
			case -1:
				Toast.makeText(getActivity(), "登陆失败,请注意密码!", Toast.LENGTH_LONG)
						.show();
				break;
			case -2:
				Toast.makeText(getActivity(), "密码错误！", Toast.LENGTH_LONG).show();
				break;
			case -3:
				Toast.makeText(getActivity(), "手机号码错误,请重新输入!",
						Toast.LENGTH_LONG).show();
				break;
			case -4:
				Toast.makeText(getActivity(), "请求改绑的手机号已被使用！",
						Toast.LENGTH_SHORT).show();
				break;
			case -6:
				Toast.makeText(getActivity(), "抱歉，该程序签名无效！",
						Toast.LENGTH_LONG).show();
				break;
			case -10:
				Toast.makeText(getActivity(), "抱歉，服务器异常！", Toast.LENGTH_LONG)
						.show();
				break;
			case -13:
				Toast.makeText(getActivity(), "抱歉，服务器错误！", Toast.LENGTH_LONG)
						.show();
				break;
			default:
				Toast.makeText(getActivity(), "联网失败，请检查您的网络信号！",
						Toast.LENGTH_LONG).show();
				break;
			}
			// The dialog closes after every reply, success or failure, so a retry means reopening
			// it.
			dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}
	/**
	 * The path argument is only checked for null; the bytes always come from the aicall raw
	 * resource, copied one byte at a time into memory. It returns null when the stream is missing
	 * or reading throws, because the array is assigned only after the loop ends.
	 */
	public byte[] getByteArrayFromFile(String fileUrl) {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		byte[] byteArrayData = null;
		if (fileUrl != null) {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			InputStream is = this.getResources().openRawResource(R.raw.aicall);
			try {
				if (is != null) {
					dis = new DataInputStream(is);
					int ch;
					while ((ch = dis.read()) != -1) {
						dos.writeByte((byte) ch);
					}
				} else {
					return byteArrayData;
				}
				// The array is taken before the finally block closes the streams; closing a
				// ByteArrayOutputStream does not discard its contents.
				byteArrayData = baos.toByteArray();
			} catch (Exception e) {

			} finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (Exception e) {
					}
				}
				if (dos != null) {
					try {
						dos.close();
					} catch (Exception e) {
					}
				}
				if (baos != null) {
					try {
						baos.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return byteArrayData;
	}

	public void getProperties() {
		// The resource is read only while the static invite value is empty, so after one
		// successful load later calls do nothing.
		if (UserConfig.invite.length() == 0) {
			String xml = null;
			byte[] data = getByteArrayFromFile("/ico/aiCall.properties");
			if (data != null) {
				try {
					// The fallback decodes with the platform default charset if UTF-8 decoding
					// throws.
					xml = new String(data, "UTF-8");
				} catch (Exception e) {
					xml = new String(data);
				}
				if (xml != null) {
					// Expects text such as "partner:invite"; the part before the first colon goes
					// to partner and the part after it to invite.
					String[] rs = xml.split(":");
					UserConfig.partner = rs[0];
					UserConfig.invite = rs[1];
				}
			}
		}
	}
}
