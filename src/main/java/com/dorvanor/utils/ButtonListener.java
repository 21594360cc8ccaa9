/*
 * Confirm and cancel callbacks that SettingDialogNotification calls when its buttons are clicked.
 */
package com.dorvanor.utils;

public interface ButtonListener {
	public void onClickConfirm();
	public void onClickCancel();
}
