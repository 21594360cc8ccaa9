/*
 * Shows the top-up options and routes each tap to another fragment through LinphoneActivity: back
 * goes to HISTORY, rl_guanfang to CHARGE and rl_alipay to PACKAGES.
 */
package com.dorvanor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChargechoseFragment extends Fragment implements View.OnClickListener{
	private TextView charge_back;
	private RelativeLayout rl_guanfang, rl_alipay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so layout parameters on the root of add_charge are not applied
		// from a container.
		View view=inflater.inflate(R.layout.add_charge, null);
		rl_guanfang=(RelativeLayout)view.findViewById(R.id.rl_guanfang);
		rl_guanfang.setOnClickListener(this);
		rl_alipay=(RelativeLayout)view.findViewById(R.id.rl_alipay);
		rl_alipay.setOnClickListener(this);
		charge_back=(TextView)view.findViewById(R.id.charge_back);
		charge_back.setOnClickListener(this);
		return view;
	}


	@Override
	public void onClick(View v) {
		// Each branch calls LinphoneActivity.instance(), so the activity must already exist when a
		// tap arrives. Any other id does nothing.
		switch (v.getId()) {
		/**
		 * 充值返回
		 * */
		case R.id.charge_back:
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.HISTORY, null);
			break;
			/**
			 * 充值按钮
			 * */
		case R.id.rl_guanfang:
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.CHARGE, null);
			break;
		case R.id.rl_alipay:
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.PACKAGES, null);
			break;
		default:
			break;
		}
	}
}
