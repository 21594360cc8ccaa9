/*
 * Lets a user recover a password stored on the server, using their phone number, in two steps. The
 * code button creates a four-digit number and saves it in the default preferences under
 * string_backpwd_key. It then hands the number and the phone to Gettrimnum.yanzhengma. The
 * get-password button checks the typed code against that saved value and then runs HttpTask with
 * the phone. HttpTask's result closes both the progress dialog and this fragment; on success it
 * also clears the saved code and shows the returned password.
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
import com.dorvanor.tang.set.Misc;
import com.dorvanor.tang.set.UserConfig;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过手机号找回服务器上的密码
 */
public class SettingBackpwd extends DialogFragment implements View.OnClickListener{

	private View view;
	private EditText et_phone,et_key;
	private Button btn_retake,btn_cancel,btn_key;
	/**
	 * Holds the last generated code, but verification reads the copy saved in preferences, not
	 * this field.
	 */
	private int key = 0;
	private SharedPreferences share;
	private SharedPreferences.Editor editor;
	private Dialog dialog;
	private DialogManager dm;
	private SharedPreferences share1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		share= PreferenceManager.getDefaultSharedPreferences(getActivity());
		// editor writes to the same default preferences that share reads, so a saved code is seen
		// by the check in onClick.
		editor = share.edit();
		share1 = getActivity().getSharedPreferences("yanzhengmashijian", Context.MODE_PRIVATE);
		dm = new DialogManager(getActivity());
		view = inflater.inflate(R.layout.zc_dialog_settingcontent3_content3, null);
		et_phone = (EditText)view.findViewById(R.id.retakepwd_et_phone);
		et_key = (EditText)view.findViewById(R.id.retakepwd_et_key);
		btn_retake = (Button)view.findViewById(R.id.retakepwd_btn_getpwd);
		btn_key = (Button)view.findViewById(R.id.retakepwd_btn_key);
		btn_cancel = (Button)view.findViewById(R.id.retakepwd_btn_cancel);
		btn_key.setOnClickListener(this);
		btn_retake.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		// Fills in the phone from UserConfig; the user can still edit it before pressing either
		// button.
		et_phone.setText(UserConfig.getInstance().phone);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.retakepwd_btn_key:
			String phone = et_phone.getText().toString().trim();
			// The phone must be 8 to 20 characters after trimming; both buttons use the same
			// check.
			if(phone.equals("") || phone.length()<8 || phone.length()>20)
			{
				Toast.makeText(getActivity(), "请输入正确的新手机号", Toast.LENGTH_SHORT).show();
				et_phone.setFocusableInTouchMode(true);
			}
			else
			{
				Random r = new SecureRandom();
				key = r.nextInt(10000);
				// Codes under 1000 are multiplied by 9999 and cut back to four digits: 5 gives
				// 49995 and then 9995, and 123 gives 1229877 and then 9877. The mask and modulo
				// keep the result within 0 to 9999.
				if(key < 1000)
				{
					key = key*9999;
				}
				key = (key & Integer.MAX_VALUE) % 10000;
				editor.putInt(getString(R.string.string_backpwd_key), key);
				// commit writes at once, so the code is stored before the request goes out.
				editor.commit();
				String str = String.valueOf(key);
				Gettrimnum getyanzheng = new Gettrimnum(getActivity());
				getyanzheng.yanzhengma(phone, str);
				Toast.makeText(getActivity(), "正在向服务器发送请求。。。", Toast.LENGTH_LONG).show();
				
			}
           break;
		case R.id.retakepwd_btn_getpwd:
			String phone1 = et_phone.getText().toString().trim();
			String inputKey = et_key.getText().toString().trim();
			// 0 means no code is pending: it is the default when nothing was saved, and it is
			// written back after a successful recovery.
			int keynum = share.getInt(getString(R.string.string_backpwd_key), 0);
			if(phone1.equals("") || phone1.length()<8 || phone1.length()>20)
			{
				Toast.makeText(getActivity(), "请输入正确的新手机号", Toast.LENGTH_SHORT).show();
				et_phone.setFocusableInTouchMode(true);
			}
			else if(keynum == 0 || !inputKey.equals(String.valueOf(keynum)))
			{
				Toast.makeText(getActivity(), "请输入正确的验证码", Toast.LENGTH_SHORT).show();
				et_key.setFocusableInTouchMode(true);
			}
			else
			{
				// The network is checked only after the phone and code pass, and no progress
				// dialog is shown without a connection.
				if(!NetWorkUtils.isNetWorkAvailable(getActivity()))
				{
					Toast.makeText(getActivity(), "网络连接失败,请检查你的网络设置!", Toast.LENGTH_SHORT).show();
					return;
				}
				// Kept in a field so that onPostExecute can dismiss it.
				dialog = ProgressDialog.show(getActivity(), "","正在向服务器递交您的申请，请稍候...");
				new HttpTask().execute(phone1);
			}
			break;
		case R.id.retakepwd_btn_cancel:
			InputMethodManager imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
			dismiss();
			break;

		default:
			break;
		}
		
	}
	private class HttpTask extends AsyncTask<String, String, String>{
		
		@Override
		protected String doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			String[] keys = {"phone","sign"};
			// sign is the MD5 of the phone followed by UserConfig's encryptStr.
			String[] values = {params[0],MD5.toMD5(params[0]+UserConfig.getInstance().encryptStr)};
			String result = http.getJson("http://mob.app-server.example:8899/find_password", keys, values, 1);
			return result;
			
		}
		@Override
		protected void onPostExecute(String result) {
			// The task can finish after the fragment has left its activity. The Toast and
			// getString calls below need the activity, so the method returns early.
			if (getActivity() == null) { // 界面已离开
				return;
			}
			JSONObject jobj = null;
			// -104 stays when the response is null, is not valid JSON, or has no result field, and
			// it is then reported as a parse failure.
			int keyresult = -104;
			try {
				if(result!=null){
				   jobj = new JSONObject(result);
				   keyresult = jobj.optInt("result", -104);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The fragment and the progress dialog both close before the outcome is shown, so the
			// messages below appear after the dialog is gone.
			dismiss();
			dialog.dismiss();
			switch (keyresult) {
			case 0:
				// Clearing the saved code makes the same code fail the check in onClick
				// afterwards.
				editor.putInt(getString(R.string.string_backpwd_key), 0);
				editor.commit();
				// jobj is non-null here because result 0 can only come from a parsed response. The
				// pwd field goes through Misc.cryptDataByPwd before it is shown.
				String pwd = Misc.cryptDataByPwd(jobj.optString("pwd"));
				dm.createDialogForConfirm("找回密码成功，您的密码是："+pwd+"请牢记!").show();
				break;
			case -104:
				Toast.makeText(getActivity(), "联网失败，数据解析错误！", Toast.LENGTH_SHORT).show();
				break;
			case -10:
				Toast.makeText(getActivity(), "后台程序错误,请联系客服人员!", Toast.LENGTH_SHORT).show();
				break;
			case -6:
				Toast.makeText(getActivity(), "Sign错误,请联系客服人员!", Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(getActivity(), "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();
				et_phone.setFocusableInTouchMode(true);
				break;
			case -2:
				Toast.makeText(getActivity(), "密码获取失败！", Toast.LENGTH_SHORT).show();
				break;
							
			default:
				// Any result code not listed above gets the network error message.
				Toast.makeText(getActivity(), "联网失败，请检查您的网络信号！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	

}
