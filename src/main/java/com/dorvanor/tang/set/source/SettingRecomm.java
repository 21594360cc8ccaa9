/*
 * Lets the user recommend the app to a friend by SMS. The message box is prefilled with a resource
 * text plus a download link. Confirm checks that the number is 8 to 20 characters and the message
 * is not empty, sends the SMS in the background and closes the dialog. The friend button shows a
 * progress dialog and, after a short delay, starts the contact picker ActConectPeople for a
 * result. onActivityResult accepts only request 1000 with result 10001 and the expected action,
 * then passes the request and result codes carried in the extras on to respon, which fills the
 * phone field.
 */
package com.dorvanor.tang.set.source;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dorvanor.R;
import com.dorvanor.tang.set.DialogManager;
import com.dorvanor.tang.set.MySmsManager;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.Util;

/**
 * 通讯录好友推荐
 * 
 */
public class SettingRecomm extends DialogFragment implements View.OnClickListener {
	/**
	 * The action string the picker's result Intent must carry; onActivityResult compares against
	 * it.
	 */
	public static final String SettingRecomm_ACTION = "SettingRecomm_ACTION";

	/* 对话框当前的状态变量 */
	public static final int STATE_INFORMATION = 0;
	public static final int STATE_RECOMMAND = 1;

	private View view;
	private Button btn;
	private Button btn_toNext;
	private Button btn_toFriend;

	private EditText et_phone;
	private EditText et_content;
	private ViewFlipper flipper;

	private DialogManager dm;
	private MySmsManager sms;

	/**
	 * Starts the contact picker with request code 1000, which onActivityResult expects, and then
	 * dismisses the progress dialog.
	 */
	Runnable run = new Runnable() {
		@Override
		public void run() {
			Intent i = new Intent(getActivity(), ActConectPeople.class);
			startActivityForResult(i, 1000);
			dialog.dismiss();
		}
	};
	private ProgressDialog dialog = null;
	/**
	 * Created on the thread that builds the fragment, so the posted Runnable runs on that same
	 * thread.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(SettingRecomm_ACTION);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater
				.inflate(R.layout.zc_dialog_settingcontent_recommand, null);
		et_phone = (EditText) view.findViewById(R.id.recommand_et_phone);
		et_content = (EditText) view.findViewById(R.id.recommand_et_content);

		btn = (Button) view.findViewById(R.id.recommand_btn_confirm);
		btn_toNext = (Button) view
				.findViewById(R.id.recommand_btn_confirmToCommand);
		btn_toFriend = (Button) view.findViewById(R.id.recommand_btn_friend);
		flipper = (ViewFlipper) view.findViewById(R.id.flipperInformation);

		dm = new DialogManager(getActivity());
		sms = new MySmsManager(getActivity());

		btn.setOnClickListener(this);
		btn_toNext.setOnClickListener(this);
		btn_toFriend.setOnClickListener(this);

		String smsContent = getResources().getString(
				R.string.recharge_recommand_msg);

		UserConfig config = UserConfig.getInstance();
		// The download link is appended after the resource text, and the user can edit the result
		// before sending.
		smsContent = smsContent + "http://biz.service.example/download/app/";
		et_content.setText(smsContent);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recommand_btn_confirm:

			String friendPhone = et_phone.getText().toString().trim();
			// The number is trimmed before the length test, so "1234567" (7 characters) is
			// rejected and a 20-character number passes.
			if (Util.isNull(friendPhone) || friendPhone.length() < 8
					|| friendPhone.length() > 20) {
				Dialog dialog = dm.createShakeDialogForConfirm("请输入正确的好友手机号！", et_phone);
				dialog.show();
				// Breaking out keeps this dialog open so the user can correct the field the shake
				// dialog points to.
				break;
			}
			String smsContent = et_content.getText().toString().trim();
			if (Util.isNull(smsContent)) {
				Dialog dialog = dm.createShakeDialogForConfirm("短信内容不能为空！", et_content);
				dialog.show();
				break;
			}
			if (sms != null) {
				sms.sendSMSforBackground(smsContent, friendPhone);
			}
			Toast.makeText(getActivity(), "提示：推荐短信已发出！", Toast.LENGTH_LONG)
					.show();
			this.dismiss();
			break;
		case R.id.recommand_btn_confirmToCommand:
			flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_left_out));
			// Goes back to the previous page of the flipper using the push-left animations.
			flipper.showPrevious();
			break;
		case R.id.recommand_btn_friend:
			dialog = ProgressDialog.show(getActivity(), "", "正在从您的手机加载联系人，请稍候...");
			// The 200 ms delay lets the progress dialog appear before the picker activity is
			// started.
			handler.postDelayed(run, 200);
			break;
		}
	}

	/**
	 * The codes it receives come from the result Intent's extras, not from the activity result
	 * itself.
	 */
	protected void respon(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 2:
			// Result 2 means the picker sent a number directly in the "number" extra; a null extra
			// leaves the field as it is.
			String number = data.getStringExtra("number");
			if (number != null) {
				et_phone.setText(number);
			}
			break;
		default:
			switch (requestCode) {
			// Request 0 reads the "number" column of the first row at the returned content Uri.
			case 0:
				if (data != null) {
					Uri uri = data.getData();
					if (uri == null) {
						Log.d("TAG", "uri == null");
						Toast.makeText(getActivity(),
								"抱歉！您当前厂家使用的ROM，不支持获取联系人!",
								Toast.LENGTH_LONG).show();
						return;
					}
					Cursor cursor = getActivity().getContentResolver().query(uri, null,
							null, null, null);
					cursor.moveToFirst();
					int column = cursor.getColumnIndexOrThrow("number");

					String num = cursor.getString(column);
					// A null number shows a toast, yet the field is still set below, which clears
					// it.
					if (num == null) {
						Toast.makeText(getActivity(), "抱歉！该联系人的号码为空!",
								Toast.LENGTH_LONG).show();
					}
					cursor.close();
					et_phone.setText(num);
				}
				break;
			default:
				return;
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only the picker's result (request 1000, result 10001) is handled; any other result is
		// ignored.
		if (requestCode == 1000 && resultCode == 10001) {
			if (data.getAction().equals(SettingRecomm_ACTION)) {
				// Missing extras default to 1000 and 10001, which fall through respon's default
				// branches and change nothing.
				respon(data.getIntExtra("requestCode", 1000),
						data.getIntExtra("resultCode", 10001), data);

			}
		}

	}
}
