/*
 * Shows the call history of one number. onCreateView takes a list of MyCallsLog from the
 * "mycallslog" argument. displayHistory fills the header from the first entry and hands the whole
 * list to HistoryDetailAdapter for the list view. The back text returns to HOMEHISTORY, and the
 * call icon dials the first entry's number when the network is available. onResume marks
 * HISTORY_DETAIL as the selected menu.
 */
package com.dorvanor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.adapter.HistoryDetailAdapter;
import com.dorvanor.tang.db.MyCallsLog;
import com.dorvanor.tang.set.source.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryDetailFragment extends Fragment implements View.OnClickListener{

	private View view;
	private ListView lv_history;
	private HistoryDetailAdapter adapter;
	private TextView tv_phone,tv_detail_name,tv_name_title,tv_back;
	/**
	 * This empty default is replaced when the arguments carry "mycallslog"; displayHistory and
	 * onClick both read index 0, so the list must hold at least one entry.
	 */
	private List<MyCallsLog> list_callslog = new ArrayList<MyCallsLog>();
	private ImageView iv_call;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must be non-null, and the unchecked cast needs the entry to really be a
		// List of MyCallsLog.
		if(getArguments().containsKey("mycallslog")){
			  list_callslog = (List<MyCallsLog>) getArguments().get("mycallslog");
		}
		view = inflater.inflate(R.layout.history_detail, container, false);
		initView();
		displayHistory(list_callslog);
		return view;
	}
	
	private void initView() {
		lv_history = (ListView) view.findViewById(R.id.lv_history);
		lv_history.setDivider(new ColorDrawable(Color.GRAY));
		lv_history.setDividerHeight(1);
		
		tv_phone = (TextView) view.findViewById(R.id.tv_phone);
		iv_call = (ImageView) view.findViewById(R.id.iv_call);
		tv_detail_name = (TextView) view.findViewById(R.id.tv_detail_name);
		tv_name_title = (TextView) view.findViewById(R.id.tv_name_title);
		tv_back = (TextView) view.findViewById(R.id.history_back);
	}

	private void displayHistory(List<MyCallsLog> list) {
		// The header uses the name only if it is non-empty and differs from the number: a
		// one-character name is shown whole, and a longer one is cut to its last two characters,
		// so "Alice" gives "ce". A name equal to the number gives "未知".
		if(list_callslog.get(0) != null){
			tv_phone.setText(list_callslog.get(0).number);
			String name_title ;
			if(null != list_callslog.get(0).name && !list_callslog.get(0).name.equals("") && !list_callslog.get(0).name.equals(list_callslog.get(0).number)){
				if(list_callslog.get(0).name.length() == 1){
					name_title = list_callslog.get(0).name;
				}else{
					name_title = list_callslog.get(0).name.substring(list_callslog.get(0).name.length() - 2, list_callslog.get(0).name.length() );
				}
			}else{
				name_title = "未知";
			}
			tv_detail_name.setText(name_title);
			tv_name_title.setText(name_title);
		}
		iv_call.setOnClickListener(this);
		tv_back.setOnClickListener(this);
		adapter = new HistoryDetailAdapter(getActivity(), list_callslog);
		lv_history.setAdapter(adapter);
	}

	public void changeDisplayedHistory(String sipUri, String displayName, String pictureUri, String status, String callTime, String callDate) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// instance() is called only once the activity reports it exists.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.HISTORY_DETAIL);
		}
	}

	@Override
	public void onClick(View view) {	
		switch (view.getId()) {
		case R.id.history_back:
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.HOMEHISTORY, null);
			break;
		case R.id.iv_call:
			if (!NetWorkUtils.isNetWorkAvailable(getActivity())) {
				Toast.makeText(getActivity(), "网络连接失败,请检查你的网络设置!", Toast.LENGTH_SHORT).show();
			} else {
				String name_title;
				if(null != list_callslog.get(0).name && !list_callslog.get(0).name.equals("") && !list_callslog.get(0).name.equals(list_callslog.get(0).number)){
					// Unlike the header, the call uses only the name's last character, so "Alice"
					// passes "e" as the display name along with the number.
					name_title = list_callslog.get(0).name.substring(list_callslog.get(0).name.length()-1, list_callslog.get(0).name.length());
				}else{
					name_title="未知";
				}
				LinphoneActivity.instance().setAddresGoToDialerAndCall(list_callslog.get(0).number, name_title, null);	
			}

			break;
		default:
			break;
		}
	}
	
}
