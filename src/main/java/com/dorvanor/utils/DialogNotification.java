/*
 * Shows a dialog without a window title, built from a layout whose title and content texts come
 * from the constructor; each of its two buttons calls the matching method of the listener given to
 * setButtonListener through the shared onClick.
 */
package com.dorvanor.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.R;

/**
 * 带标题、内容、确定和取消的提示框；按钮只回调监听器，由调用者自己 dismiss()
 */
public class DialogNotification extends Dialog implements View.OnClickListener {
	private ButtonListener listener;

	public DialogNotification(Context context, String title, String content) {
		super(context);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zc_dialog_settingdialognotification);

		((TextView) findViewById(R.id.dialog_tv_title)).setText(title);
		((TextView) findViewById(R.id.dialog_tv_content)).setText(content);
		Button btn_confirm = (Button) findViewById(R.id.dialog_btn_confirm);
		Button btn_cancel = (Button) findViewById(R.id.retakepwd_btn_cancel);
		btn_confirm.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id, and clicks on any other view are ignored.
		switch (v.getId()) {
		case R.id.dialog_btn_confirm:
			listener.onClickConfirm();
			break;
		case R.id.retakepwd_btn_cancel:
			listener.onClickCancel();
			break;
		default:
			break;
		}
	}

	public void setButtonListener(ButtonListener listener) {
		this.listener = listener;
	}
}
