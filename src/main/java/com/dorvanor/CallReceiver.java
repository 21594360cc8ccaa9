/*
 * Rewrites or cancels a number being dialed through the result data of the ordered outgoing-call
 * broadcast. A 999 prefix is stripped and the call goes on. Otherwise, when the
 * pref_show_num_calltype preference is on, the system call is cancelled and the number is handed
 * to LinphoneActivity.
 */
package com.dorvanor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class CallReceiver extends BroadcastReceiver{

	private SharedPreferences share;
	@SuppressLint("CommitPrefEdits") @Override
	public void onReceive(Context context, Intent intent) {
		String phone = getResultData();
		if(phone!=null){
			// For example, 99913800001111 is dialed as 13800001111.
			if(phone.startsWith("999"))setResultData(phone.substring(3));
			else {
				share=PreferenceManager.getDefaultSharedPreferences(context);
				boolean calltype=share.getBoolean(context.getString(R.string.pref_show_num_calltype), false);
				if(calltype){

					Intent intent1;
					if (LinphoneActivity.isInstanciated()) {
						intent1 = new Intent(context, LinphoneActivity.instance().getClass());

					}else intent1 = new Intent(context, LinphoneActivity.class);

					// Null result data stops the system dialer. The number is saved both in
					// preferences and in the bundle for the activity.
					setResultData(null);
					SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor=settings.edit();
					editor.putBoolean(context.getString(R.string.pref_call_phone_type), true);
					editor.putString(context.getString(R.string.pref_call_phone_num), phone);
					editor.commit();



					intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putString("phone", phone);
					bundle.putBoolean("start", true);
					intent1.putExtra("bundle", bundle);
					context.startActivity(intent1);
				}
			}
		}
	}

}
