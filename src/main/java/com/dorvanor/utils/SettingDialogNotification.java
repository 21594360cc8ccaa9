/*
 * Shows a dialog with a title, a message, a confirm button and a cancel button. The text comes
 * from the title and content fields. init looks its views up in the layout inflated by
 * onCreateView, so it must run after inflation. Each click goes to the ButtonListener set through
 * setButtonListener. When no listener is set, any click just closes the dialog.
 */
package com.dorvanor.utils;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.R;

public class SettingDialogNotification extends DialogFragment implements View.OnClickListener{

	private View view;
	private Button btn_confrim;
	private Button btn_cancel;
	 //自定义的回调事件，实现按钮的点击
    private ButtonListener listener; 
	private TextView dialog_tv_title;
	private TextView dialog_tv_content;
	private String title = "温馨提示";
	private String content = "hello";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters on the layout's root element are not
		// applied.
		view = inflater.inflate(R.layout.zc_dialog_settingdialognotification, null);

		
		// Must run after inflation, since every findViewById call in init searches this view.
		init();
		return view;
	}
	
	public void init() {	
		dialog_tv_title = (TextView) view.findViewById(R.id.dialog_tv_title);
		dialog_tv_content = (TextView) view.findViewById(R.id.dialog_tv_content);
		
		
		dialog_tv_title.setText(title);
		dialog_tv_content.setText(content);
		
		btn_confrim = (Button) view.findViewById(R.id.dialog_btn_confirm);
		btn_cancel = (Button) view.findViewById(R.id.retakepwd_btn_cancel);
		
		btn_confrim.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if (listener == null) { // 重建后（如旋转屏幕）没有回调，按钮只关闭对话框
			dismiss();
			return;
		}
		// Clicks only call the listener; the dialog stays open unless the listener dismisses it.
		switch (v.getId()) {
		case R.id.dialog_btn_confirm:
			// 调用按钮点击事件，在Activity中实现
			listener.onClickConfirm();
			break;
		case R.id.retakepwd_btn_cancel:
			listener.onClickCancel();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		// Only delegates to DialogFragment.show, adding no behaviour of its own.
		super.show(manager, tag);
	}
	
	// 提供给外部调用者,实现按钮的点击事件
    public void setButtonListener(ButtonListener listener) {
        this.listener = listener;
    }
	
	
	
}
