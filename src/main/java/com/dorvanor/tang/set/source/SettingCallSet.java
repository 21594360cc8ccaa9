/*
 * Lets the user pick one of three dial modes, using checkboxes that behave as a single-choice
 * group, and saves the pick through ConfigManager on confirm. onCreateView checks the box for the
 * stored mode, which already fires onCheckedChanged and sets type and tempView. onCheckedChanged
 * keeps one box checked and tracks its mode in type. onClick writes type on confirm and closes the
 * dialog on either button.
 */
package com.dorvanor.tang.set.source;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dorvanor.R;
import com.dorvanor.tang.set.ConfigManager;

public class SettingCallSet extends DialogFragment implements 
View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private View view;
	private Button btn_Confirm;
	private Button btn_Cancel;
	private CheckBox cb1,cb2,cb3;
	/**
	 * The box that is checked now, so that the next box checked can uncheck it.
	 */
	private CompoundButton tempView;
	private ConfigManager configManager;
	/**
	 * Dial mode code written on confirm: 1, 2 or 4.
	 */
	private int type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.zc_dialog_settingcontent3_content1, null);
		btn_Confirm=(Button) view.findViewById(R.id.btn_confirm);
		btn_Cancel=(Button) view.findViewById(R.id.btn_cancel);
		btn_Confirm.setOnClickListener(this);
		btn_Cancel.setOnClickListener(this);
		cb1=(CheckBox) view.findViewById(R.id.dialsetting_cb_fixationDirectnessCall);
		cb2=(CheckBox) view.findViewById(R.id.dialsetting_cb_fixationTransferCall);
		cb3=(CheckBox) view.findViewById(R.id.dialsetting_cb_automaticWithNetCall);
		cb1.setOnCheckedChangeListener(this);
		cb2.setOnCheckedChangeListener(this);
		cb3.setOnCheckedChangeListener(this);
		
		//初始化checkbox
		configManager=new ConfigManager(getActivity());
		// The listeners are attached above, so setChecked here also runs onCheckedChanged. Any
		// stored mode other than 1 or 2 selects the third box with type 4.
		switch(configManager.getDialMode())
		{
		case 1:
			cb1.setChecked(true);
			type=1;
			break;
		case 2:
			cb2.setChecked(true);
			type=2;
			break;
		default:
			cb3.setChecked(true);
			type=4;
			break;
		}
		
		return view;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked)
		{
			if(tempView!=null){
				// The listener is removed while unchecking, so the else branch below does not
				// check the previous box again.
				tempView.setOnCheckedChangeListener(null);
				tempView.setChecked(false);
				tempView.setOnCheckedChangeListener(this);
			}
			tempView=buttonView;
			switch(buttonView.getId())
			{
			case R.id.dialsetting_cb_fixationDirectnessCall:
				type=1;//自动直拨
				break;
			case R.id.dialsetting_cb_fixationTransferCall:
				type=2;//自动中继
				break;
			case R.id.dialsetting_cb_automaticWithNetCall:
				type=4;//智能联网
				break;
			}
		}
		else{
			// Unchecking the selected box by hand is undone, so one mode always stays selected.
			buttonView.setChecked(true);
		}
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch(id)
		{
		
		case R.id.btn_confirm:
			   configManager.setDialMode(type);
			   Log.w("type", Integer.toString(type));
			   Toast.makeText(getActivity(), "修改成功!", Toast.LENGTH_SHORT).show();
			break;
		}
		
		// Runs for both confirm and cancel; cancel closes the dialog without saving.
		if (getShowsDialog()) {
			dismiss();

		}
	}
	
}
