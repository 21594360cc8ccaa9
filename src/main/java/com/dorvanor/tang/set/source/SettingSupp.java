/*
 * Recharge menu that routes each of five tapped entries to another screen through
 * LinphoneActivity. Four entries put a paytype string in a new Bundle and all lead to the
 * SET_CHONGZHIKA fragment. The fourth entry instead opens SET_ALIPAY with an empty bundle.
 */
package com.dorvanor.tang.set.source;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.FragmentsAvailable;
import com.dorvanor.LinphoneActivity;
import com.dorvanor.R;

public class SettingSupp extends Fragment implements View.OnClickListener{
	private View view;	
	/**
	 * Kept between clicks; each paytype branch rebuilds it before use.
	 */
	private Bundle bundle;
	private View layout1,layout2,layout3,layout4,layout5;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
		// Each entry view gets this fragment as its click listener.
		view = inflater.inflate(R.layout.zc_activity_settingcontent_recharge,container,false);
		layout1=view.findViewById(R.id.settingcontent1_recharge_content1);
		layout2=view.findViewById(R.id.settingcontent1_recharge_content2);
		layout3=view.findViewById(R.id.settingcontent1_recharge_content3);
		layout4=view.findViewById(R.id.settingcontent1_recharge_content4);
		layout5=view.findViewById(R.id.settingcontent1_recharge_content5);
		
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		layout3.setOnClickListener(this);
		layout4.setOnClickListener(this);
		layout5.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// For the paytype entries only the Bundle is chosen here; the shared navigation call after
		// the switch opens the screen.
		switch (v.getId()) {
			case R.id.settingcontent1_recharge_content1:
				bundle = new Bundle();
				bundle.putString("paytype", "29");
				break;
			case R.id.settingcontent1_recharge_content2:
				bundle = new Bundle();
				bundle.putString("paytype", "36");
				break;
			case R.id.settingcontent1_recharge_content3:
				bundle = new Bundle();
				bundle.putString("paytype", "38");
				break;			
			case R.id.settingcontent1_recharge_content5:
				bundle = new Bundle();
				bundle.putString("paytype", "98");
				break;
			// This entry and the back id navigate by themselves, so they are excluded from the
			// call after the switch.
			case R.id.settingcontent1_recharge_content4:
				bundle = new Bundle();
				LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.SET_ALIPAY, bundle);
				break;
			case R.id.recharge_back:
				LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.SETTINGS,null);
				break;
			default:
				break;
		}
		// Any id other than these two, including ones the switch ignores, leads to SET_CHONGZHIKA
		// with the bundle currently held.
		if(v.getId() != R.id.settingcontent1_recharge_content4 && v.getId() != R.id.recharge_back){
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.SET_CHONGZHIKA, bundle);
		}		
	}

}
