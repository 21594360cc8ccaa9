/*
 * Builds alert and custom dialogs bound to one Activity, with a fixed title and confirm button for
 * the confirm variants. The exit variants finish that Activity with a zoom transition when
 * confirmed, while cancel buttons only dismiss. Most factories mark the dialog non-cancelable, so
 * only its buttons close it; the two createExitDialog overloads keep the builder default. Callers
 * still have to show each returned dialog.
 */
package com.dorvanor.tang.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.dorvanor.R;

public class DialogManager {

	/**
	 * Held as an Activity rather than a plain Context because the exit handlers call finish and
	 * overridePendingTransition on it.
	 */
	private Activity context;

	public DialogManager(Activity context) {
		this.context = context;
	}

	/**
	 * 创建默认退出对话框
	 * 
	 * @return 默认退出对话框
	 */
	public Dialog createExitDialog() {
		return builderExitDialog().create();
	}

	/**
	 * 创建默认退出对话框
	 * 
	 * @param message
	 *            显示信息
	 * @param lsn
	 *            默认按钮监听
	 * @return 默认退出对话框
	 */
	public Dialog createExitDialog(String message, DialogInterface.OnClickListener lsn) {
		// A null lsn falls back to the default builder, whose confirm finishes the Activity;
		// otherwise lsn replaces that behaviour and only cancel stays built in. In both cases the
		// message overrides the builder's default text.
		return lsn == null ? builderExitDialog().setMessage(message).create()
				: builderExitDialog(lsn).setMessage(message).create();
	}

	/**
	 * 创建默认确认对话框(点击确定关闭对话框)
	 * 
	 * @param message
	 *            显示信息
	 * @return
	 */
	@SuppressLint("NewApi")
	public Dialog createDialogForConfirm(String message) {
		return new AlertDialog.Builder(context).setMessage(message).setTitle("提示").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
	}

	/**
	 * 创建自定义对话框
	 * 
	 * @param title
	 *            标题
	 * @param layout
	 *            视图
	 * @return
	 */
	public Dialog createCustomDialog(String title, int layout) {
		Dialog dialog = new Dialog(context);
		dialog.setContentView(layout);
		dialog.setTitle(title);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * 创建无标题的自定义对话框
	 * 
	 * @param layout
	 *            视图
	 * @return
	 */
	public Dialog createCustomDialogNoTitle(int layout) {
		Dialog dialog = new Dialog(context, R.style.Dialog);
		// The no-title feature has to be requested before setContentView, since Android rejects
		// window feature requests once content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * 创建默认确认对话框(点击确定退出程序)
	 * 
	 * @param message
	 *            显示信息
	 * @return
	 */
	public Dialog createExitDialogForConfirm(String message) {
		return new AlertDialog.Builder(context).setMessage(message).setTitle("提示").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.finish();
						// Applied right after finish so the closing Activity uses the zoom
						// animations instead of the default transition.
						context.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					}
				}).create();
	}

	/**
	 * 创建无返回键的确认对话框
	 * 
	 * @param message
	 *            提示信息
	 * @param v
	 *            需要震动的视图
	 * @return
	 */
	public Dialog createShakeDialogForConfirm(String message, final View v) {
		return new AlertDialog.Builder(context).setMessage(message).setTitle("提示").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AnimationManager anim = new AnimationManager(context);
						// The shake is optional: a null view just dismisses the dialog.
						if (v != null)
							anim.shake(v);
						dialog.dismiss();
					}
				}).create();
	}

	/**
	 * 创建自定义信息对话框
	 * 
	 * @param message
	 *            显示信息
	 * @param lsn
	 *            默认按钮监听
	 * @return 默认退出对话框
	 */
	public Dialog createExitDialogForConfirm(String message, DialogInterface.OnClickListener lsn) {
		// lsn is attached as it is; if it is null the AlertDialog still dismisses on click, but
		// nothing else happens.
		return new AlertDialog.Builder(context).setMessage(message).setTitle("提示").setCancelable(false)
				.setPositiveButton("确定", lsn).create();
	}

	private AlertDialog.Builder builderExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage("提示信息").setTitle("提示")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.finish();
						context.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder;
	}

	/**
	 * Same two-button layout as the no-argument builder, but confirm runs lsn instead of finishing
	 * the Activity, and the dialog text comes from this method's own literals.
	 */
	private AlertDialog.Builder builderExitDialog(DialogInterface.OnClickListener lsn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage("\ufffd\u02f3\ufffd").setTitle("\ufffd\ufffd\u02be")
				.setPositiveButton("\u0237\ufffd\ufffd", lsn).setNegativeButton("\u0221\ufffd\ufffd", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder;
	}
}
