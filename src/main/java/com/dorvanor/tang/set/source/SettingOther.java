/*
 * Lets the user toggle four boolean settings that are kept in the default SharedPreferences.
 * onCreate opens the preferences and one editor. onCreateView checks each box from its stored
 * value, and onClick writes all four back only when the confirm button is pressed. Any click on
 * either button closes the dialog.
 */
package com.dorvanor.tang.set.source;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dorvanor.R;

public class SettingOther extends DialogFragment implements View.OnClickListener {

	private View view;

	private Button btn_sure;
	private Button btn_cancel;

	private CheckBox ck_boot;
	private CheckBox ck_num;
	private CheckBox ck_call_type;
	private CheckBox ck_answer_call;

	private SharedPreferences share;
	/**
	 * One editor is created in onCreate and reused for every save.
	 */
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		share = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = share.edit();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.zc_dialog_setting_other, null);

		btn_sure = (Button) view.findViewById(R.id.setting_other_sure);
		btn_sure.setOnClickListener(this);

		btn_cancel = (Button) view.findViewById(R.id.setting_other_cancel);
		btn_cancel.setOnClickListener(this);

		ck_boot = (CheckBox) view.findViewById(R.id.setting_other_boot);
		// Each box falls back to its own default when the key is absent: autostart off, show
		// number on, call type off, answer call on.
		ck_boot.setChecked(share.getBoolean(getString(R.string.pref_autostart_key), false));
		
		ck_num = (CheckBox) view.findViewById(R.id.setting_other_num);
		ck_num.setChecked(share.getBoolean(getString(R.string.pref_show_num_key), true));
		
		ck_call_type = (CheckBox) view.findViewById(R.id.setting_other_calltype);
		ck_call_type.setChecked(share.getBoolean(getString(R.string.pref_show_num_calltype), false));
		
		ck_answer_call = (CheckBox) view.findViewById(R.id.setting_answer_call);
		ck_answer_call.setChecked(share.getBoolean(getString(R.string.pref_answer_call), true));
		
		return view;
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {
		case R.id.setting_other_sure:
			// All four values are written together, so a save always reflects the whole dialog,
			// not just the changed boxes.
			editor.putBoolean(getString(R.string.pref_autostart_key), ck_boot.isChecked());
			editor.putBoolean(getString(R.string.pref_show_num_key), ck_num.isChecked());
			editor.putBoolean(getString(R.string.pref_show_num_calltype), ck_call_type.isChecked());
			editor.putBoolean(getString(R.string.pref_answer_call), ck_answer_call.isChecked());
			// commit writes synchronously before the confirmation toast is shown.
			editor.commit();
			Toast.makeText(getActivity(), "修改成功!", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
		// Both buttons reach this, so cancel closes the dialog without writing and discards any
		// box changes.
		this.dismiss();
	}

}
