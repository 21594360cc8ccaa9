/*
 * Watches telephony state for the current dial-back call and closes the InCallActivity2 screen
 * once that call has rung or gone off-hook and then returned to idle. The flags isend and
 * activityDestroyed are set from outside and stop all handling. settext only records the number
 * for the log line.
 */
package com.dorvanor;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 跟踪回拨电话的状态：回拨来电响铃或接通后挂断（回到空闲），关闭通话界面
 */
public class PhoneReceiver extends PhoneStateListener {
	private static final String TAG = "PhoneReceiver";

	private final InCallActivity2 activity;
	private String number;
	/**
	 * Set by the first RINGING or OFFHOOK event, so an IDLE reported before the call has started
	 * does not finish the screen.
	 */
	private boolean callBackStarted;
	/** 用户已点挂断 */
	public boolean isend;
	/** 通话界面已销毁，不再处理 */
	public boolean activityDestroyed;

	public PhoneReceiver(InCallActivity2 activity) {
		this.activity = activity;
	}

	/** 记录本次拨打的号码 */
	public void settext(String number) {
		this.number = number;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (isend || activityDestroyed)
			return;
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
		case TelephonyManager.CALL_STATE_OFFHOOK:
			callBackStarted = true;
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			if (callBackStarted) {
				// Cleared before finishing, so a repeated IDLE cannot call finish a second time.
				callBackStarted = false;
				Log.i(TAG, "回拨通话结束: " + number);
				activity.finish();
			}
			break;
		}
	}
}
