/*
 * Registers a phone number with a fixed password and then tops up the new account with a recharge
 * card as one setup step. The code button creates a four-digit code the same way as the
 * password-recovery screen, saves it to default preferences and passes it with the phone to
 * Gettrimnum. The apply button checks the phone, code, card number and card password, then runs
 * HttpTask. On result 0, HttpTask stores the phone, password and uid in the UserConfig singleton
 * and chains HttpTask2. HttpTask2 posts the card to the payment service; on success it saves the
 * uid and first-launch flag, starts a user-type check, logs in through SetupActivity, broadcasts,
 * sets the push tag and alias, and finishes setup.
 */
package com.dorvanor.setup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.Gettrimnum;
import com.dorvanor.LinphoneActivity;
import com.dorvanor.R;
import com.dorvanor.tang.db.Common;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.source.NetWorkUtils;
import com.dorvanor.tang.set.source.Reg;
import com.dorvanor.utils.Log2;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericLoginFragment extends Fragment implements View.OnClickListener {
	/**
	 * login holds the phone number and duanxin the typed verification code.
	 */
	private EditText login,duanxin;
	/**
	 * Despite the names, password holds the recharge card number and confirmPwd the card password,
	 * as the validation messages in onClick show.
	 */
	private EditText password,confirmPwd;
	private ImageView apply ;
	/**
	 * Fixed password sent to registration and login; the user never types one.
	 */
	private String mPassWord = "123456";
	private Dialog dialog;
	private Context context;
	private UserConfig config;
	/**
	 * Action of the broadcast sent after a successful recharge.
	 */
	private static String ACTION_NAME = "getpic";
	private SharedPreferences.Editor editor,editor1,editor2;
	private SharedPreferences share,share1;
	private TextView yanzhengma;
	/**
	 * 0 means no code has been generated, so apply rejects every typed code until get_bt has been
	 * tapped.
	 */
	private int key = 0;
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_generic_login, container, false);
		
		config =  UserConfig.getInstance();
		editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		share = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor1 = share.edit();
		share1 = getActivity().getSharedPreferences("yanzhengmashijian",
				Context.MODE_PRIVATE);
		editor2 = share1.edit();
		
		
		duanxin = (EditText) view.findViewById(R.id.duanxin);
		login = (EditText) view.findViewById(R.id.setup_username);
		password = (EditText) view.findViewById(R.id.setup_password);
		confirmPwd = (EditText) view.findViewById(R.id.setup_confirm_pwd);
		apply = (ImageView) view.findViewById(R.id.setup_apply);
		apply.setOnClickListener(this);
		yanzhengma = (TextView) view.findViewById(R.id.get_bt);	
		yanzhengma.setOnClickListener(this);
		
		// Kept so the background thread started in HttpTask2 can pass it to getUserType.
		context = getActivity();
		
		return view;
		
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		//获取验证码，点击
		if(id == R.id.get_bt){
			
			String phone = login.getText().toString().trim();
			
			// Only emptiness is checked here; unlike the recovery screen, there is no 11-character
			// rule.
			if(phone.length()<=0){
				Toast.makeText(getActivity(), "请输入手机号码", Toast.LENGTH_LONG).show();
				return;
			}
			// Same derivation as in ForgetPwdActivity: a value k in 1..999 becomes 10000 − k, e.g.
			// 45 → 449955 → 9955.
			key = new SecureRandom().nextInt(10000);
			if (key < 1000) {
				key *= 9999;
			}
			key = (key & Integer.MAX_VALUE) % 10000;
			// Written to the same preference key as the recovery screen, replacing any code stored
			// there.
			editor1.putInt(getString(R.string.string_backpwd_key), key);
			editor1.commit();
			
			String akey = String.valueOf(key);
			Gettrimnum getyanzheng = new Gettrimnum(getActivity());
			getyanzheng.yanzhengma(phone,akey);
		}
		
		if (id == R.id.setup_apply) {

			if (login.getText() == null || login.length() == 0) { // 电话为空
				Toast.makeText(getActivity(), "请输入手机号码",
						Toast.LENGTH_LONG).show();
				return;
			}
			// The typed code must equal the code last generated in this fragment instance.
			if (key == 0 || !duanxin.getText().toString().trim().equals(String.valueOf(key))) { // 验证码不对
				Toast.makeText(getActivity(), "请输入正确的验证码",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (password.getText() == null || password.length() == 0) { // 卡号为空
				Toast.makeText(getActivity(), "请输入充值卡号",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (confirmPwd.getText() == null || confirmPwd.length() == 0) { // 卡密为空
				Toast.makeText(getActivity(), "请输入充值卡密",
						Toast.LENGTH_LONG).show();
				return;
			}

			// 判断是否有网络连接
			if (!NetWorkUtils.isNetWorkAvailable(getActivity())) {
				Toast.makeText(getActivity(), "网络连接失败!",
						Toast.LENGTH_SHORT).show();
			} else {
				dialog = ProgressDialog.show(getActivity(), "", "正在登录,请稍候...");
				dialog.show();
				// The argument is ignored; doInBackground reads the phone field and mPassWord
				// instead.
				new HttpTask().execute("1111");
			}
		}
	}
	
	// 注册请求,成功后再进行充值
	class HttpTask extends AsyncTask<String, String, String> {
		private static final String TAG = "HttpTask";

		@Override
		protected String doInBackground(String... params) {
			// Registers the phone with the fixed password through Reg.HttpReg and hands the raw
			// reply to onPostExecute.
			return new Reg().HttpReg(getActivity(), login.getText()
					.toString(), mPassWord);
		}

		@Override
		protected void onPostExecute(String result) {
			// Stops here if the fragment has detached while the request ran, because getString and
			// Toast need an attached Activity.
			if (getActivity() == null) { // 界面已离开
				return;
			}
			Log2.i(TAG, result);
			// -104 marks a missing or unusable reply: it remains when result is null or the JSON
			// fails to parse, and it is the optString default when the result field is absent.
			int re = -104;
			JSONObject json = null;
			if (result != null) {
				try {
					json = new JSONObject(result);
					re = Integer.parseInt(json.optString(
							getString(R.string.setting_reg_result), "-104"));
				} catch (JSONException e) {
					Log2.i(TAG, "json解析异常");
					e.printStackTrace();
				}
			}
			dialog.dismiss();
			switch (re) {
			case 0:
				
				// json is non-null here, because re can only become 0 after parsing succeeded.
				int uid = json.optInt(getString(R.string.setting_reg_uid));
				config.setPhone(login.getText().toString());
				config.pwd = mPassWord;
				
				config.uid = uid + "";
				// The recharge starts only after registration has set config.uid, which HttpTask2
				// sends and signs.
				new HttpTask2().execute("charge");

				break;
			case -1:
				
				Toast.makeText(getActivity(), "登陆失败,请注意密码!",
						Toast.LENGTH_LONG).show();
				break;
			case -2:
				
				Toast.makeText(getActivity(), "密码错误！", Toast.LENGTH_LONG)
						.show();
				break;
			case -3:
				
				Toast.makeText(getActivity(), "手机号码错误,请重新输入!",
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
			case -104:
				
				Toast.makeText(getActivity(), "联网失败，数据解析错误！",
						Toast.LENGTH_LONG).show();
				break;
			case -6:
				
				Toast.makeText(getActivity(), "抱歉，该程序签名无效！",
						Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(getActivity(), "未知错误！", Toast.LENGTH_LONG)
						.show();
				Log2.i(TAG, re + "");
				break;
			}

		}

	}
	
	public class HttpTask2 extends AsyncTask<String, String, String> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(String... params) {
			HttpUtils http = new HttpUtils();

			// Fixed src, paytype and goodstype codes go with the card data; sign is the MD5 of uid
			// plus a fixed suffix.
			String keys[] = { "uid", "src", "paytype", "goodstype", "cardno",
					"cardpwd", "pv", "V", "sign" };
			String values[] = {

			config.uid, "20", "98", "2", password.getText().toString().trim(),
					confirmPwd.getText().toString().trim(),
					"android", UserConfig.getInstance().v,
					MD5.toMD5(UserConfig.getInstance().uid + "SIGN_SALT_PLACEHOLDER") };

			return http.getJson("http://pay.service.example/recharge/service/easypay.php", keys,
					values,1);

		}

		@Override
		protected void onPostExecute(String result) {
			if (getActivity() == null) { // 界面已离开
				return;
			}
			// -100 stands for no reply or unparsable JSON, and it is also optInt's default when
			// "result" is missing, so all three cases show the no-network toast.
			int doresult = -100;
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					doresult = jsonObject.optInt("result", -100);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dialog.dismiss();
			Log.v("TAG", result + "");
			switch (doresult) {
			case 0:
				Toast.makeText(getActivity(), "充值成功", Toast.LENGTH_LONG).show();

				// config.uid was built from an int in HttpTask, so Integer.valueOf parses it back.
				editor.putInt(getString(R.string.setting_reg_uid), Integer.valueOf(config.uid));
				editor.putBoolean(getString(R.string.first_launch_suceeded_once_key), true);
				editor.commit();
				
				// Nothing waits for this thread, so the user-type check and calibration run
				// alongside the login calls below.
				new Thread() { // 新启一个线程检查用户类型
					public void run() {
						config.getUserType(config.phone, context);
						LinphoneActivity.instance().startEcCalibration();
					}
				}.start();
			
				// Logs in through the SetupActivity singleton with the phone, the fixed password,
				// an empty string and the numeric uid.
				SetupActivity.instance().genericLogIn(login.getText().toString(), mPassWord, "", Integer.valueOf(config.uid));
				
	            getActivity().sendBroadcast(new Intent(ACTION_NAME));
				
	            // The agent id is read from the aicall raw resource and set as the push tag, with
	            // the phone number as the alias.
	            String agentid = Common.getValueForPro(getResources().openRawResource(R.raw.aicall), getString(R.string.setting_reg_agent_id));
	            LinphoneActivity.instance().setTag(agentid);
	            LinphoneActivity.instance().setAlias(login.getText().toString());
	            // Closing setup comes last, after the login, broadcast and push registration have
	            // been started.
	            SetupActivity.instance().Tofinish();
				
				
				break;
			case 1:
				Toast.makeText(getActivity(), "充值卡无效或已被使用！",
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(getActivity(), "充值失败", Toast.LENGTH_LONG)
						.show();
				break;

			case -100:
				Toast.makeText(getActivity(), "无法连接网络！",
						Toast.LENGTH_LONG).show();
				break;
			case -104:
				Toast.makeText(getActivity(), "联网失败，数据解析错误！",
						Toast.LENGTH_LONG).show();
				break;
			case -2:
				Toast.makeText(getActivity(), "充值卡无效或已被使用！",
						Toast.LENGTH_LONG).show();
				break;

			case -3:
				Toast.makeText(getActivity(), "充值账号错误！", Toast.LENGTH_LONG)
						.show();
				break;
			case -4:
				Toast.makeText(getActivity(), "充值卡已过期！", Toast.LENGTH_LONG)
						.show();
				break;
			case -5:
				Toast.makeText(getActivity(), "充值金额错误！", Toast.LENGTH_LONG)
						.show();
				break;
			case -6:
				Toast.makeText(getActivity(), "充值卡号格式错误！",
						Toast.LENGTH_LONG).show();
				break;
			case -7:
				Toast.makeText(getActivity(), "充值密码格式错误！",
						Toast.LENGTH_LONG).show();
				break;
			case -9:
				Toast.makeText(getActivity(), "充值卡号或者密码错误！",
						Toast.LENGTH_LONG).show();
				break;

			default:

				Toast.makeText(getActivity(), "提交请求失败，请稍后再试！",
						Toast.LENGTH_LONG).show();
				break;
			}
			super.onPostExecute(result);
		}

	}
}
