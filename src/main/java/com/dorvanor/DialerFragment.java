/*
 * Dial pad: the Numpad writes into the address field, and every text change runs search, which
 * asks CallInfor.getCallInfor for entries from the ContactDB contacts and the CallsLogUtils logs
 * that match the typed digits. Tapping a match puts its number back into the field, which triggers
 * another search. The Call button resolves a name and hands the number to
 * LinphoneActivity.setAddresGoToDialerAndCall. While the view exists, the fragment is registered
 * with MSG, whose worker thread calls setTextView to refresh the numbered message banner on the
 * main thread.
 */
package com.dorvanor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.tang.db.CallInfor;
import com.dorvanor.tang.db.CallsLogUtils;
import com.dorvanor.tang.db.ContactDB;
import com.dorvanor.tang.db.MSG;
import com.dorvanor.ui.AddressText;
import com.dorvanor.ui.Numpad;

import java.util.ArrayList;
import java.util.List;

/**
 * 拨号盘：输入号码时列出匹配的联系人和通话记录号码，呼叫按设置的拨号方式进行
 */
public class DialerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private AddressText mAddress;
	private TextView msgText;
	private MatchAdapter adapter;
	/**
	 * Replaced on every search; the adapter, getName and item clicks all read it.
	 */
	private List<CallInfor> matches = new ArrayList<CallInfor>();
	/**
	 * A single CallInfor reused as the search helper.
	 */
	private CallInfor callInfor = new CallInfor();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialer, container, false);
		msgText = (TextView) view.findViewById(R.id.dialer_msg);
		mAddress = (AddressText) view.findViewById(R.id.dialer_adress);
		Numpad numpad = (Numpad) view.findViewById(R.id.dialer_numpad);
		numpad.setAddressWidget(mAddress);
		ListView listView = (ListView) view.findViewById(R.id.dialer_listview);
		adapter = new MatchAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		View erase = view.findViewById(R.id.Erase);
		erase.setOnClickListener(this);
		erase.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press empties the field; the watcher then resets the match list.
				mAddress.getText().clear();
				return true;
			}
		});
		view.findViewById(R.id.Call).setOnClickListener(this);

		mAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires on every edit, including setText from setNumber, so the match list always
				// follows the field.
				search(s.toString());
			}
		});
		// LinphoneActivity sets the "phone" argument when it switches here to place a call, so the
		// number appears in the field.
		if (getArguments() != null && getArguments().getString("phone") != null) {
			setNumber(getArguments().getString("phone"));
		}

		MSG.getInstance().setFragment(this);
		// Draws messages MSG already holds without waiting for a setTextView call.
		showMsg();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 联系人和通话记录可能在后台更新过
		search(mAddress.getText().toString());
	}

	@Override
	public void onDestroyView() {
		MSG.getInstance().setFragment(null);
		super.onDestroyView();
	}

	/**
	 * 系统消息取到后由 MSG 的工作线程调用
	 */
	public void setTextView() {
		// showMsg touches views, so it is posted to the main looper.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showMsg();
			}
		});
	}

	private void showMsg() {
		StringBuilder text = new StringBuilder();
		int id = 1;
		// Only non-empty contents get a number, so the count has no gaps: contents "a", "" and "b"
		// give "1、a" and "2、b" on separate lines.
		for (MSG.MSGEntity msg : MSG.getInstance().msgs) {
			if (msg.content != null && !"".equals(msg.content)) {
				if (text.length() > 0) text.append("\n");
				text.append(id).append("、").append(msg.content);
				id++;
			}
		}
		msgText.setText(text);
		// The banner is hidden when no message has content.
		msgText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private void setNumber(String number) {
		mAddress.setText(number);
		// Puts the cursor after the last digit, so further keys append.
		mAddress.setSelection(number.length());
	}

	@SuppressWarnings("unchecked")
	private void search(String digits) {
		// Empty input gives an empty list without consulting the data sources.
		if (digits.length() == 0) {
			matches = new ArrayList<CallInfor>();
		} else {
			// Element 2 of getAllOb is the contacts list.
			List<Contact> contacts = (List<Contact>) ContactDB.Instance().getAllOb()[2];
			matches = callInfor.getCallInfor(contacts, CallsLogUtils.instance().getCallsLogs(), digits);
		}
		adapter.notifyDataSetChanged();
	}

	private String getName(String number) {
		// Prefers a name from the current matches, which already pair numbers with names. Falls
		// back to ContactDB when no match for this number carries one.
		for (CallInfor infor : matches) {
			if (number.equals(infor.num) && infor.name != null) {
				return infor.name;
			}
		}
		return ContactDB.Instance().getName(number);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Erase: {
			Editable text = mAddress.getText();
			int start = mAddress.getSelectionStart();
			int end = mAddress.getSelectionEnd();
			// A negative selection start means there is no cursor, so the end of the text is used
			// as the cursor.
			if (start < 0) {
				start = end = text.length();
			}
			// A selection in either direction (hence min/max) is removed whole. Otherwise the
			// character before the cursor goes: "1234" with the cursor at 2 becomes "134". At
			// position 0 nothing changes.
			if (start != end) {
				text.delete(Math.min(start, end), Math.max(start, end));
			} else if (start > 0) {
				text.delete(start - 1, start);
			}
			break;
		}
		case R.id.Call: {
			String number = mAddress.getText().toString().trim();
			if (number.length() == 0) {
				Toast.makeText(getActivity(), "请输入号码", Toast.LENGTH_SHORT).show();
				return;
			}
			// Hands over the trimmed number together with the name from getName.
			LinphoneActivity.instance().setAddresGoToDialerAndCall(number, getName(number), null);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The watcher then re-runs search on the number that was filled in.
		setNumber(matches.get(position).num);
	}

	class MatchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return matches.size();
		}

		@Override
		public Object getItem(int position) {
			return matches.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialer_list_item, parent, false);
			}
			CallInfor infor = matches.get(position);
			((TextView) convertView.findViewById(R.id.dialer_list_item_name)).setText(infor.name);
			((TextView) convertView.findViewById(R.id.dialer_list_item_num)).setText(infor.num);
			return convertView;
		}
	}
}
