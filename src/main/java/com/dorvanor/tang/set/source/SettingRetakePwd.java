/*
 * Dialog that changes the account password after an SMS code check. The code button draws a
 * four-digit code, saves it in default shared preferences and passes it with the stored phone
 * number to Gettrimnum for sending. The submit button checks the old password, the new one and the
 * typed code against that saved value, then starts HttpTask. HttpTask posts the phone, both
 * encrypted passwords and an MD5 sign, and the result code it gets back picks the message shown.
 * On success the new password replaces the stored one and the saved code is reset to 0.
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
import com.dorvanor.tang.set.Util;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingRetakePwd extends DialogFragment implements
		View.OnClickListener {
	private EditText et_password, et_confrimPassword, et_key;
	private Button btn_retake, btn_cancel, btn_key;
	private View view;
	/**
	 * Last code drawn; the submit check reads the saved copy from preferences instead, so a code
	 * survives the dialog being closed and reopened.
	 */
	private int key = 0;
	private DialogManager dm;
	/**
	 * Holds whichever dialog was shown last; HttpTask relies on it still being the progress dialog
	 * when the reply arrives.
	 */
	private Dialog dialog = null;
    private SharedPreferences.Editor editor;
    private SharedPreferences share;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Preferences hold the pending code and the password; the click handler and HttpTask both
		// write through this one editor.
		share = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = share.edit();
		view = inflater.inflate(R.layout.zc_dialog_settingcontent3_content4, null);
		et_password = (EditText) view.findViewById(R.id.amendpwd_et_pwd);
		et_confrimPassword = (EditText) view
				.findViewById(R.id.amendpwd_et_confirmpwd);
		et_key = (EditText) view.findViewById(R.id.amendpwd_et_key);
		btn_retake = (Button) view.findViewById(R.id.amendpwd_btn_amendPwd);
		btn_key = (Button) view.findViewById(R.id.amendpwd_btn_key);
		btn_cancel = (Button) view.findViewById(R.id.amendpwd_btn_cancel);
		
		btn_cancel.setOnClickListener(this);
		btn_key.setOnClickListener(this);
		btn_retake.setOnClickListener(this);
		dm = new DialogManager(getActivity());

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.amendpwd_btn_cancel:
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
			dismiss();
			break;
		case R.id.amendpwd_btn_key:
			String phone = UserConfig.getInstance().phone;
			// Accepts phone numbers of 8 to 20 characters; the number comes from UserConfig, not
			// from a field in this dialog.
			if(phone.equals("") || phone.length()<8 || phone.length() >20){				
				dialog = dm.createShakeDialogForConfirm("请输入正确的新手机号", null);
				dialog.show();
			}
			else if(phone.length() > 0){
				// 4-digit verification code, stored and sent to the phone by SMS
				Random random = new SecureRandom(); 
				key = random.nextInt(10000);
		        // Draws of 1 to 999 become 10000 minus the draw after the modulo below, since
		        // key*9999 = key*10000 - key; for example 123 gives 1229877, whose last four
		        // digits are 9877. A draw of 0 stays 0.
		        if( key < 1000){
		        	key = key * 9999;
		        }
		        // The largest possible product, 999*9999 = 9989001, fits in an int, so this mask
		        // leaves the value unchanged.
		        key = key & Integer.MAX_VALUE;
		        key = key % 10000;
		        // commit() writes synchronously, so the saved code is in place before the SMS
		        // request starts.
		        editor.putInt(getString(R.string.string_changepwd_key),key);
		        editor.commit();
		        String akey=String.valueOf(key);
		        Gettrimnum getyanzheng = new Gettrimnum(getActivity());
		        getyanzheng.yanzhengma(phone, akey);
			}
			break;
		case R.id.amendpwd_btn_amendPwd:

			// The first field is sent as the old password and the second as the new one.
			String oldpassword = et_password.getText().toString().trim();
			String newPassword = et_confrimPassword.getText().toString().trim();
			String inputKey = et_key.getText().toString().trim();
			// 0 is the default when no code has been saved, and the success path also resets the
			// code to 0, so a saved 0 always fails the code check below.
			int savedKey = share.getInt(getString(R.string.string_changepwd_key),0);
			if(Util.isNull(oldpassword)){
				dialog = dm.createShakeDialogForConfirm("请输入原密码！",
						et_password);
				dialog.show();
			}else if(newPassword.length() < 6){
				dialog = dm.createShakeDialogForConfirm("请输入6位数以上的密码",
						et_confrimPassword);
				dialog.show();
			}else if(Util.isNull(newPassword)){
				dialog = dm.createShakeDialogForConfirm("请输入新密码！", et_confrimPassword);
				dialog.show();
			}else if(!Util.isPwd(newPassword)){
				dialog = dm.createShakeDialogForConfirm("密码只能包含数字和字母",
						et_confrimPassword);
				dialog.show();
			}else if(savedKey == 0 || !inputKey.equals(String.valueOf(savedKey))){
				dialog = dm.createShakeDialogForConfirm("请输入正确的验证码", et_key);
				dialog.show();
			}else if(!NetWorkUtils.isNetWorkAvailable(getActivity())){
				Toast.makeText(getActivity(), "网络连接失败,请检查你的网络设置!",
						Toast.LENGTH_SHORT).show();
			}else{
				// The progress dialog is kept in dialog so onPostExecute can close it.
				dialog = ProgressDialog.show(getActivity(), "", "正在向服务器递交您的申请，请稍候...");
				new HttpTask().execute(oldpassword, newPassword);
			}
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Sends the change request off the UI thread; execute takes the old and the new password in
	 * that order.
	 */
	private class HttpTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... param) {
			HttpUtils http = new HttpUtils();
			// Keys and values are paired by index.
			String[] key = { "phone", "old_pwd", "new_pwd", "sign" };
			String[] value = new String[4];
			value[0] = UserConfig.getInstance().phone;
			value[1] = Misc.cryptDataByPwd(param[0]);
			value[2] = Misc.cryptDataByPwd(param[1]);
			// The sign is the MD5 of the phone number followed by a fixed suffix.
			value[3] = MD5.toMD5(UserConfig.getInstance().phone+"<SIGN_SALT>");
			
			return http.getJson("http://mob.service.example:8899/change_pwd", key, value, 1);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The fragment may be detached by the time the reply arrives; getString and the
			// dialogs below need an attached activity.
			if (getActivity() == null) { // 界面已离开
				return;
			}
			
			// -11 stands for no usable reply: a null result, unparsable JSON or a missing result
			// field all keep it and fall to the default branch.
			int doresult = -11;
			try {
				if(result != null){
					doresult = new JSONObject(result).optInt("result",-11);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Closes this dialog fragment, then the progress dialog, before the outcome dialog is
			// created.
			dismiss();
			dialog.dismiss();
			
			switch (doresult) {
			case 0:
				// Reads the new password again from the field, which still holds what was sent.
				String pwd= et_confrimPassword.getText().toString().trim();
				editor.putString(getString(R.string.pref_passwd_key),pwd);
				// Resetting the saved code to 0 means the next change needs a new SMS code.
				editor.putInt(getString(R.string.string_changepwd_key),0);
				UserConfig.getInstance().pwd = pwd;
				editor.commit();
				dialog = dm.createDialogForConfirm("修改密码成功，您的密码是："
						+ et_confrimPassword.getText().toString()
						+ "请牢记!");
				dialog.show();
				break;
			case -2:
				dialog = dm.createDialogForConfirm("原密码错误！请重新输入!");
				dialog.show();
				break;
			case -3:
				dialog = dm.createDialogForConfirm("参数错误！请联系客服人员!");
				dialog.show();
				break;
			case -4:
				dialog = dm.createDialogForConfirm("密码修改失败");
				dialog.show();
				break;
			case -6:
				dialog = dm.createDialogForConfirm("Sign错误,请联系客服人员!");
				dialog.show();
				break;
			case -10:
				dialog = dm.createDialogForConfirm("后台程序错误,请联系客服人员!");
				dialog.show();
				break;
			default:
				dialog = dm.createDialogForConfirm("联网失败，请检查您的网络信号！");
				dialog.show();
				break;
			}
		}
		
	}

}
