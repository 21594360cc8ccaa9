/*
 * Dialog fragment that inflates the test_pay layout and registers itself as click listener on its
 * two text views, zhichon and baoyue, so their clicks reach its onClick, which reads the tapped
 * view's id.
 */
package com.dorvanor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TestPayfragment extends DialogFragment implements View.OnClickListener {
private TextView baoyue,zhichon;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.test_pay, null);
		zhichon = (TextView)v.findViewById(R.id.zhichon);
		zhichon.setOnClickListener(this);
		baoyue = (TextView)v.findViewById(R.id.baoyue);
		baoyue.setOnClickListener(this);
		return v;
	}
	@Override
	public void onClick(View v) {
		v.getId();
	}

}
