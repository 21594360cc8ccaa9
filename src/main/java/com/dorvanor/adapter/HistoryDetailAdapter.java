/*
 * Binds a list of MyCallsLog records to history_detail_cell rows in list order, showing date plus
 * time, a call-type label and the duration text. The list is held by reference, so the caller
 * changes its contents and then notifies the adapter.
 */
package com.dorvanor.adapter;

import android.content.Context;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvanor.R;
import com.dorvanor.tang.db.MyCallsLog;

import java.util.List;

/**
 * One row per call of a number: date and time, call type, duration.
 */
public class HistoryDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<MyCallsLog> list;

	public HistoryDetailAdapter(Context context, List<MyCallsLog> list) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they come; every field is rewritten below, so no stale text
		// carries over from an earlier record.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.history_detail_cell, parent, false);
		}
		MyCallsLog log = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_time)).setText(log.date + " " + log.time);
		((TextView) convertView.findViewById(R.id.tv_state)).setText(getType(log.type));
		((TextView) convertView.findViewById(R.id.tv_duration)).setText(log.duraction);
		return convertView;
	}

	/**
	 * Maps the CallLog.Calls incoming, outgoing and missed constants to their labels; any other
	 * type value shows an empty label.
	 */
	private String getType(int type) {
		switch (type) {
		case CallLog.Calls.INCOMING_TYPE:
			return "呼入";
		case CallLog.Calls.OUTGOING_TYPE:
			return "呼出";
		case CallLog.Calls.MISSED_TYPE:
			return "未接";
		default:
			return "";
		}
	}
}
