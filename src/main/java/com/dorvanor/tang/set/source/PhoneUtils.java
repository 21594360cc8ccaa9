/*
 * Builds an ITelephony whose endCall asks the system TelecomManager to end the current call. It
 * uses the Context read by reflection from the given TelephonyManager.
 */
package com.dorvanor.tang.set.source;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

/**
 * 电话工具：通过系统TelecomManager挂断电话
 */
public class PhoneUtils {

	/**
	 * 返回能挂断当前通话的ITelephony；取不到TelephonyManager所属的Context时返回null
	 */
	public static ITelephony getITelephony(TelephonyManager telephonyManager) {
		final Context context;
		try {
			// Reads the private mContext field; any reflection failure is logged and gives null.
			Field field = TelephonyManager.class.getDeclaredField("mContext");
			field.setAccessible(true);
			context = (Context) field.get(telephonyManager);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (context == null)
			return null;
		return new ITelephony() {
			@Override
			public boolean endCall() {
				// The service is looked up again on every endCall.
				TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
				return telecom.endCall();
			}
		};
	}
}
