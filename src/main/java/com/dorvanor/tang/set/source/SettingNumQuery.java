/*
 * Shows the signed-in user's number, validity date, balance and monthly-package details in a
 * dialog, first from the cached UserConfig singleton and then again after a background balance
 * request. onCreateView fills the text views from the cache and, when the network is up, starts
 * HttpTask. HttpTask's doInBackground sends uid, processed password and sign to the balance
 * service and reduces the reply to an integer status. onPostExecute runs on the UI thread and
 * turns that status into a toast. On success it re-reads UserConfig to refresh the same views, so
 * the views and the singleton are the shared state between the two passes.
 */
package com.dorvanor.tang.set.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.FragmentsAvailable;
import com.dorvanor.LinphoneActivity;
import com.dorvanor.R;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.JsonParser;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.Misc;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.Util;
import com.dorvanor.utils.Log2;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SettingNumQuery extends DialogFragment {

	private View view;
	/**
	 * Server balance truncated to two decimals; it is assigned only in the success branch of
	 * onPostExecute.
	 */
	private BigDecimal balance;
	/**
	 * Captured from getActivity in onCreate; the task's toasts use it, and the failure branch
	 * checks it for null before touching views.
	 */
	private Context context;

	private TextView tv_phone;
	private TextView tv_vilidate;
	private TextView tv_balance;
	private TextView tv_mouth_time;
	private TextView tv_product;
	private TextView tv_exp_time;

	private Button btn;
	private Button btn_Cancel;

	private Map<Integer, String> map;

	@Override
	@SuppressLint("UseSparseArrays")
	public void onCreate(Bundle savedInstanceState) {
		// Keys are product codes and values are the matching monthly-package labels.
		map = new HashMap<Integer, String>();
		map.put(1, "30元包月");
		map.put(12, "100元包月");
		map.put(13, "300元包月");
		map.put(18, "50元包月");
		context = getActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.zc_dialog_settingcontent2_content1,
				null);

		tv_phone = (TextView) view.findViewById(R.id.querybalance_tv_phone);
		tv_vilidate = (TextView) view
				.findViewById(R.id.querybalance_tv_validity);
		tv_balance = (TextView) view.findViewById(R.id.querybalance_tv_balance);
		tv_mouth_time = (TextView) view
				.findViewById(R.id.querybalance_tv_mouth_left_time);
		tv_product = (TextView) view.findViewById(R.id.querybalance_tv_product);
		tv_exp_time = (TextView) view
				.findViewById(R.id.querybalance_tv_exp_time);

		btn = (Button) view.findViewById(R.id.querybalance_btn_callBack);
		btn_Cancel = (Button) view.findViewById(R.id.btn_cancel);

		// The recharge button switches the host activity to the CHARGE fragment and then closes
		// this dialog.
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LinphoneActivity.instance().changeCurrentFragment(
						FragmentsAvailable.CHARGE, null);
				SettingNumQuery.this.dismiss();
			}
		});

		btn_Cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SettingNumQuery.this.dismiss();
			}
		});

		// First pass from cached values so the dialog has content before the request returns; a
		// field is set only when Util.isNull rejects its value, otherwise the layout's own text
		// stays.
		UserConfig user = UserConfig.getInstance();
		if (!Util.isNull(user.phone)) {
			tv_phone.setText("手机号码：" + user.phone);
		}

		if (!Util.isNull(user.validate)) {
			tv_vilidate.setText("有效期至：" + user.validate);
		}

		if (!Util.isNull(user.balance)) {
			// The cached balance string is shown unchanged here, while the refreshed value in
			// onPostExecute is cut to two decimals.
			tv_balance.setText("可用余额：" + user.balance + "元");
		}

		// Package rows are made visible only when product is non-zero and an expiry time exists,
		// e.g. product 0 leaves them untouched.
		if (user.product != 0 && !Util.isNull(user.exp_time)) {
			tv_product.setVisibility(View.VISIBLE);
			tv_mouth_time.setText("剩余时间：" + user.month_left_time + "分钟");
			tv_mouth_time.setVisibility(View.VISIBLE);
			tv_exp_time.setText("包月到期：" + user.exp_time);
			tv_exp_time.setVisibility(View.VISIBLE);
		}

		if (!Util.isNull(user.balance)) {
			tv_balance.setText("可用余额：" + user.balance + "元");
		}
		// When offline no request is made, so only the cached values from above are shown.
		if (!NetWorkUtils.isNetWorkAvailable(context)) {
			Toast.makeText(getActivity(), "网络连接失败,请检查你的网络设置!",
					Toast.LENGTH_SHORT).show();
		} else {
			new HttpTask().execute("balance");
		}
		return view;
	}

	/**
	 * Runs the balance query off the UI thread and hands the status back as a String, which
	 * onPostExecute parses back into an int.
	 */
	private class HttpTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			HttpUtils http = new HttpUtils();

			UserConfig config = UserConfig.getInstance();
			String param = config.uid;

			// key and value are parallel arrays: the name at each index pairs with the value at
			// the same index.
			String key[] = { "uid", "pwd", "sign" };
			String value[] = new String[3];
			value[0] = config.uid;
			// The stored password goes through Misc.cryptDataByPwd before it is sent.
			value[1] = Misc.cryptDataByPwd(config.pwd);
			// sign = MD5(uid + shared salt)
			value[2] = MD5.toMD5(config.uid + "SIGN_SALT_PLACEHOLDER");

			String re = http.getJson("http://mob.service.example:8899/search_balance",
					key, value, 0);
			Log2.i("TTT", re);
			// parserBalance reduces the reply to one status code; 0 is treated as success in
			// onPostExecute.
			int doresult = new JsonParser().parserBalance(re);
			return doresult + "";
		}

		@Override
		protected void onPostExecute(String result) {
			int doresult = Integer.parseInt(result);
			// Each known negative code has its own message, and any other non-zero code falls to
			// the generic network-failure toast.
			switch (doresult) {
			case 0:
				Toast.makeText(context, "更新信息成功!", Toast.LENGTH_SHORT).show();

				UserConfig user = UserConfig.getInstance();
				if (!Util.isNull(user.validate)) {
					tv_vilidate.setText("有效期至：" + user.validate);
				}

				if (!Util.isNull(user.balance)) {
					// ROUND_DOWN truncates rather than rounds, so a stored "12.349" is shown as
					// 12.34.
					balance = new BigDecimal(user.balance).setScale(2,
							BigDecimal.ROUND_DOWN);
					tv_balance.setText("可用余额：" + String.valueOf(balance) + "元");
				}

				if (user.product != 0 && !Util.isNull(user.exp_time)) {
					tv_product.setVisibility(View.VISIBLE);
					tv_mouth_time.setText("剩余时间：" + user.month_left_time
							+ "分钟");
					tv_mouth_time.setVisibility(View.VISIBLE);
					tv_exp_time.setText("包月到期：" + user.exp_time);
					tv_exp_time.setVisibility(View.VISIBLE);
				}
				break;
			case -2:
				Toast.makeText(context, "参数错误,请联系客服人员!", Toast.LENGTH_SHORT)
						.show();
				break;
			case -6:
				Toast.makeText(context, "Sign错误,,请联系客服人员!", Toast.LENGTH_SHORT)
						.show();
				break;
			case -9:
				Toast.makeText(context, "账户余额不足!", Toast.LENGTH_SHORT).show();
				break;
			case -10:
				Toast.makeText(context, "账户已被冻结,请联系客服人员!", Toast.LENGTH_SHORT)
						.show();
				break;
			case -8:
				Toast.makeText(context, "账户已过有效期!", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(context, "数据查询失败,请稍候再试!", Toast.LENGTH_SHORT)
						.show();
				break;
			case -11:
				Toast.makeText(context, "后台程序错误,请联系客服人员!", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				Toast.makeText(context, "网络连接失败,请稍候再试!", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// On every non-zero status the balance and validity rows are overwritten with the
			// "connecting" text, replacing the cached values shown earlier.
			if (0 != doresult) {
				if (context != null) {
					tv_balance.setText("可用余额：连接中");
					tv_vilidate.setText("有效期至：连接中");
				}
			}
			super.onPostExecute(result);
		}
	}
}
