/*
 * Lets a user recover a forgotten password by phone number. Tapping the code button, once an
 * 11-character phone is entered, creates a four-digit code, saves it to default preferences,
 * passes it with the phone to Gettrimnum, and starts a two-minute countdown that disables the
 * button. Tapping the reset button compares the typed code with the in-memory key, then runs
 * ReSetPswTask off the UI thread to post the phone and an MD5 signature. Its result, handled on
 * the UI thread, stops the countdown and shows the returned password in a dialog or shows an error
 * toast. Stopping the activity cancels the countdown.
 */
package com.dorvanor.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.Gettrimnum;
import com.dorvanor.R;
import com.dorvanor.tang.set.DialogManager;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.Misc;

import java.security.SecureRandom;

import org.json.JSONObject;

public class ForgetPwdActivity extends Activity implements View.OnClickListener {
	private VarCodeCountDownTimer mVarCodeCountDownTimer;
	private SharedPreferences.Editor mEdit;
	private Context mContext;
	private EditText edit_phone;
	private EditText edit_code;
	private TextView login_code;// 获取验证码
	private TextView tv_back;
	/**
	 * Last generated verification code; -1 means none has been sent by this activity instance, so
	 * reSetPsw rejects any typed code until sendVarcode runs.
	 */
	private int key = -1;
	private DialogManager dm;
	/**
	 * Set to the progress dialog in reSetPsw before the task starts; onPostExecute dismisses it
	 * and may replace it with the result dialog.
	 */
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requesting a window feature after content is added throws, so this must come before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpwd);

		mContext = this;
		dm = new DialogManager(this);

		// 120000 ms in total with a tick every 1000 ms, so the button label counts down the
		// seconds left.
		mVarCodeCountDownTimer = new VarCodeCountDownTimer(2 * 60 * 1000, 1000);
		mEdit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		initView();

	}

	private void initView() {
		edit_phone = (EditText) findViewById(R.id.edit_phone);
		edit_code = (EditText) findViewById(R.id.edit_code);
		login_code = (TextView) findViewById(R.id.login_code);
		login_code.setOnClickListener(this);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		TextView login_new = (TextView) findViewById(R.id.login_new);
		login_new.setOnClickListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.login_code:
			sendVarcode();
			break;
		case R.id.login_new:
			reSetPsw();
			break;

		default:
			break;
		}

	}

	// 找回密码
	private void reSetPsw() {
		String phone = edit_phone.getText().toString().trim();
		String code = edit_code.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(mContext, "手机号码不能为空", Toast.LENGTH_LONG).show();
		} else if (phone.length() != 11) {
			Toast.makeText(mContext, "手机号码格式不正确", Toast.LENGTH_LONG).show();
		} else if (key == -1 || !code.equals(String.valueOf(key))) {
			Toast.makeText(mContext, "请输入正确的验证码", Toast.LENGTH_LONG).show();
		} else {
			dialog = dm.createShakeDialogForConfirm("正在找回密码,请稍候", null);
			dialog.show();
			new ReSetPswTask().execute(phone);
			// Only the typed code is cleared; key keeps its value, so the same code can be entered
			// again.
			edit_code.setText("");
		}
	}

	// 发送验证码
	private void sendVarcode() {
		String phone = edit_phone.getText().toString().trim();
		if (!TextUtils.isEmpty(phone)) {
			if (phone.length() == 11) {
				mVarCodeCountDownTimer.start();
				login_code.setEnabled(false);
				// nextInt(10000) gives 0..9999. A value k in 1..999 times 9999 leaves 10000 − k
				// after the modulo, e.g. 123 → 1229877 → 9877, so nonzero codes have four digits;
				// 0 stays 0.
				key = new SecureRandom().nextInt(10000);
				if (key < 1000) {
					key *= 9999;
				}
				key = (key & Integer.MAX_VALUE) % 10000;
				// commit writes synchronously, under the same preference key that
				// GenericLoginFragment uses.
				mEdit.putInt(getString(R.string.string_backpwd_key), key);
				mEdit.commit();
				String akey = String.valueOf(key);
				Gettrimnum getyanzheng = new Gettrimnum(mContext);
				getyanzheng.yanzhengma(phone, akey);
			} else {
				Toast.makeText(mContext, "您输入的手机号码格式不对", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(mContext, "请输入您的手机号码", Toast.LENGTH_LONG).show();
		}

	}

	class ReSetPswTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			String[] keys = { "phone", "sign" };
			// The signature is the MD5 of the phone followed by a fixed suffix, so the server
			// receives the phone but not the code.
			String[] values = { params[0],
					MD5.toMD5(params[0] + "SIGN_SALT_PLACEHOLDER") };

			return http.getJson("http://mob.service.example:8899/find_password", keys,
					values, 1);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result skips all handling, so the countdown keeps running and the button
			// stays disabled.
			if (result != null) {
				mVarCodeCountDownTimer.cancel();
				login_code.setText("获取验证码");
				login_code.setEnabled(true);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int state = jsonObject.getInt("result");
					// getString throws when "pwd" is absent, which lands in the catch and skips
					// the switch, even when the state is -1.
					String pwd = jsonObject.getString("pwd");
					switch (state) {
					case 0:
						// Only a non-empty password replaces the progress dialog, with one that
						// shows the value after Misc.cryptDataByPwd.
						if (!pwd.equals("")) {
							dialog.dismiss();
							pwd = Misc.cryptDataByPwd(pwd);
							dialog = dm.createShakeDialogForConfirm(
									"密码找回成功,您的密码为:" + pwd, null);
							dialog.show();

						}
						break;
					case -1:
						Toast.makeText(mContext, "账号不存在,请重新输入",
								Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(mContext, "网络连接失败,请检查您的网络",
								Toast.LENGTH_LONG).show();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drives the code button label: onTick shows whole seconds left (59999 ms shows 59), and
	 * onFinish restores the text and re-enables the button.
	 */
	class VarCodeCountDownTimer extends CountDownTimer {
		public VarCodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			login_code.setText("获取验证码");
			login_code.setEnabled(true);
		}

		public void onTick(long millisUntilFinished) {
			login_code.setText("倒计时(" + millisUntilFinished / 1000 + ")");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mVarCodeCountDownTimer != null) {
			// cancel does not call onFinish, so the label and enabled state are not restored here.
			mVarCodeCountDownTimer.cancel();
		}

	}
}
