/*
 * Form for redeeming a top-up card. The account phone is filled in from UserConfig. Once the card
 * number and password pass length checks, chargeTask sends them to the recharge service off the
 * main thread. The result code in the JSON reply is turned into a confirmation dialog built by
 * DialogManager, and only the success code clears the card fields. Cancel empties both card
 * fields, and back returns to the CHARGE_CHOOSE fragment.
 */
package com.dorvanor;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.tang.set.DialogManager;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.UserConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class Chargefragment extends Fragment {
	private View view;
	private EditText phone;
	private EditText cardid;
	private EditText cardpwd;
	private DialogManager dm;

	private TextView back;
	private Button ok;
	private Button cancel;
	private Dialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.chongzhi, container, false);
		dm=new DialogManager(getActivity());
		initAnimation(view);
		initView(view);
		initListener();
		return view;
	}
	private void initListener() {
		/**
		 * 取消按钮
		 * */
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cardid.setText("");
				cardpwd.setText("");
				
			}
		});
		/**
		 * 返回按钮
		 * */
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.CHARGE_CHOOSE, null);
			}
		});
		/**
		 * 确定按钮
		 * */
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Lengths are taken after trimming. A 9-character card number is rejected, while
				// 10 to 20 characters pass. The password needs at least 4 characters and has no
				// upper bound here.
				if(cardid.getText().toString().trim().length()<10||
						cardid.getText().toString().trim().length()>20){
					Toast.makeText(getActivity(), "请输入正确的充值卡号", Toast.LENGTH_SHORT).show();
					
				}else if(cardpwd.getText().toString().trim().length()<4){
					Toast.makeText(getActivity(), "请输入正确的充值卡密", Toast.LENGTH_SHORT).show();
				}else new chargeTask().execute("");
				
			}
		});
		
	}
	private void initView(View view) {
		
		
		String phone0=UserConfig.getInstance().phone;
		phone=(EditText)view.findViewById(R.id.phone);
		phone.setText(phone0);
		cardid=(EditText)view.findViewById(R.id.cardid);
		cardpwd=(EditText)view.findViewById(R.id.cardpwd);
		back=(TextView)view.findViewById(R.id.back);
		ok=(Button)view.findViewById(R.id.ok);
		cancel=(Button)view.findViewById(R.id.cancel);
	}
	/**
	 * Fades the view in over 500 ms only when it is GONE. For any other visibility the view is
	 * left unchanged.
	 */
	private void initAnimation(View v) {
		AlphaAnimation appear = new AlphaAnimation(0, 1);
		appear.setDuration(500);
		AlphaAnimation disappear = new AlphaAnimation(1, 0);
		disappear.setDuration(500);

		if (v.getVisibility() == View.GONE) {
			v.startAnimation(appear);
			v.setVisibility(View.VISIBLE);
		}
	}
	public class chargeTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			
			HttpUtils http=new HttpUtils();
			String url="http://pay.example/recharge/service/easypay.php";
			// name and val are paired by index, so both arrays must keep the same order and
			// length. sign is the MD5 of uid followed by APP_KEY.
			String[] name={"uid","src","paytype","goodstype","cardno","cardpwd","pv","V","sign"};
			String[] val={UserConfig.getInstance().uid,"20","98","2",cardid.getText().toString().trim(),
					cardpwd.getText().toString().trim(),"android",UserConfig.getInstance().v,MD5.toMD5(UserConfig.getInstance().uid+""+UserConfig.getInstance().APP_KEY)};
			String info = http.getJson(url,name, val, 1);
			
			// info is the raw response from getJson, passed unchanged to onPostExecute on the main
			// thread.
			return info;
		}
		@Override
		protected void onPostExecute(String info) {
			// Starting at -100 means that a null reply, unparsable JSON or a missing result key
			// all show the network error dialog.
			int doresult=-100;
			if(info!=null){
				try {
					JSONObject json=new JSONObject(info);
					doresult = json.optInt("result",-100);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Prints the text null when no reply came.
			Log.v("TAG", info+"");
			switch (doresult) {
			case 0:
				dialog = dm.createDialogForConfirm("提交成功正在处理中，请在2分钟以后查询余额！");
				dialog.show();
				// Card fields are cleared only on code 0, so the user can correct the input after
				// a failure.
				cardid.setText("");
				cardpwd.setText("");
				break;
			case -2:
				dialog = dm.createDialogForConfirm("充值卡无效或已被使用！");
				dialog.show();
				break;
			case -3:
				dialog = dm.createDialogForConfirm("充值账号错误！");
				dialog.show();
				break;
			case -4:
				dialog = dm.createDialogForConfirm("充值卡已过期！");
				dialog.show();
				break;
			case -5:
				dialog = dm.createDialogForConfirm("充值金额错误！");
				dialog.show();
				break;
			case -6:
				dialog = dm.createDialogForConfirm("充值卡号格式错误！");
				dialog.show();
				break;
			case -7:
				dialog = dm.createDialogForConfirm("充值密码格式错误！");
				dialog.show();
				break;
			case -9:
				dialog = dm.createDialogForConfirm("充值卡号或者密码错误！");
				dialog.show();
				break;
			case -100:
				dialog = dm.createDialogForConfirm("无法连接网络！");
				dialog.show();
				break;
			case -104:
				dialog = dm.createDialogForConfirm("联网失败，数据解析错误！");
				dialog.show();
				break;
			// Codes 1 and -2 show the same message. Any code not listed falls to the default retry
			// message.
			case 1:
				dialog = dm.createDialogForConfirm("充值卡无效或已被使用！");
				dialog.show();
				break;
			case 3:
				dialog = dm.createDialogForConfirm("充值失败");
				dialog.show();
				break;
			default:
				dialog = dm.createDialogForConfirm("提交请求失败，请稍后再试！");
				dialog.show();
				break;
			}
			super.onPostExecute(info);
		}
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
	}
}
