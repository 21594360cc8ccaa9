/*
 * Shows a dialog with either the "about us" text or the latest notices, chosen by the `"type"`
 * argument. `onCreateView` starts a background fetch of the about text. When the server text
 * differs from the copy cached under `about_us` in preferences `"test1"`, the thread stores it and
 * posts `CHANGE`. The handler then calls `initView` on the UI thread to redisplay it. `onResume`
 * closes the dialog when there is no text to show.
 */
package com.dorvanor.tang.set.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.R;
import com.dorvanor.tang.db.MSG;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.JsonParser;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.utils.Log2;

import java.util.Map;

public class SettingHelp extends DialogFragment implements View.OnClickListener {
	private View view;
	private Button btn_confirm;
	private TextView tv, title, copy;
	public final static int NOTICE = 1;
	public final static int ABOUT = 0;
	private int type;
	private String text = "";
	private Handler mHandler;
	private SharedPreferences myShared;
	private SharedPreferences.Editor editor;
	/**
	 * The only message code the handler acts on.
	 */
	protected static final int CHANGE = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.zc_dialog_help, null);
		myShared = getActivity().getSharedPreferences("test1",
				Context.MODE_PRIVATE);
		editor = myShared.edit();
		btn_confirm = (Button) view.findViewById(R.id.btn_helpConfirm);
		btn_confirm.setOnClickListener(this);

		tv = (TextView) view.findViewById(R.id.tv_information);
		title = (TextView) view.findViewById(R.id.zc_dialog_help_title);
		copy = (TextView) view.findViewById(R.id.zc_dialog_help_copyright);
		// The handler must exist before the fetch thread starts, because the thread posts to
		// `mHandler`.
		initHandler();
		getAboutUsInformationTask();

		// Requires an arguments bundle. `Bundle.getInt` returns 0 for a missing key, which selects
		// `ABOUT`.
		type = getArguments().getInt("type");
		switch (type) {
		case ABOUT:
			title.setText("关于我们");
			copy.setVisibility(View.VISIBLE);
			copy.setText(getString(R.string.string_copy));
			initView();
			break;
		case NOTICE: {
			// 按序号拼接所有非空公告
			int id = 1;
			title.setText("最新公告");
			for (MSG.MSGEntity msg : MSG.getInstance().msgs) {
				if (msg.content != null && !"".equals(msg.content)) {
					// Numbers only non-empty messages. For contents "a", "", "c" the text is
					// "1、a\n2、c\n".
					text = text + id + "、" + msg.content + "\n";
					id++;
				}
			}
			tv.setText(text);
			break;
		}
		}
		return view;
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// A no-argument `Handler` binds to the looper of the creating thread, here the UI thread,
		// so `initView` touches views safely from `handleMessage`.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == CHANGE) {
					initView();
				}
				super.handleMessage(msg);
			}
		};

	}

	private void initView() {
		// Shows the cached copy, which is empty before the first successful fetch.
		text = myShared.getString("about_us", "");
		text = "    " + text;
		tv.setText(text);

	}

	@Override
	public void onResume() {

		// About text always starts with four spaces, so only a notice list with no non-empty
		// messages leads to dismissal.
		if (text == null || "".equals(text)) {
			dismiss();
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	public void getAboutUsInformationTask() {
		Runnable myrunnable = new Runnable() {

			@Override
			public void run() {

				HttpUtils http = new HttpUtils();

				UserConfig config = UserConfig.getInstance();
				String keys[] = { "phone", "code" };
				String values[] = { config.phone,
						MD5.toMD5(config.phone + "CODE_SALT_PLACEHOLDER") };

				String re = http.getJson(
						"http://biz.api.example/abusapi.php",
						keys, values, 1);
				
				Map<Object, Object> result = new JsonParser()
						.parserAboutUs(re);

				if (result == null) {
					System.out.println("接口错误，没有返回的数据");
				} else {
					// Unboxing throws if the parsed map has no `err_code`.
					int msg = (Integer) result.get("err_code");
					if (msg == 0) {

						String about = (String) result.get("data");
						
						// Stores and redraws only when the server text differs from the cached
						// copy.
						if (!myShared.getString("about_us", "").equals(about)) {
							editor.putString("about_us", about);
							editor.commit();
							Message message = mHandler.obtainMessage(CHANGE);
							mHandler.sendMessage(message);
						}
					}
					if (msg == 1) {
						System.out.println("获取失败了");
						String str = (String) result.get("data");
						Log2.i("SettingHelp", str);
					}
				}
			}
		};

		Thread mytd = new Thread(myrunnable);
		mytd.start();
	}
}
