/*
 * Binds Contact objects to contacts_list_item rows, showing each contact's name and number at its
 * list position. The list is held by reference, so changes made by the caller show after
 * notifyDataSetChanged.
 */
package com.dorvanor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvanor.Contact;
import com.dorvanor.R;

import java.util.List;

/**
 * Name and number of each contact, in list order (contact picker).
 */
public class ListItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Contact> list;

	public ListItemAdapter(Context context, List<Contact> list) {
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
		if (convertView == null) {
			// Inflated against the parent but not attached, so the list's layout params apply; a
			// recycled row has both texts overwritten below.
			convertView = mInflater.inflate(R.layout.contacts_list_item, parent, false);
		}
		Contact contact = list.get(position);
		((TextView) convertView.findViewById(R.id.contacts_list_item_name)).setText(contact.name);
		((TextView) convertView.findViewById(R.id.contacts_list_item_num)).setText(contact.num);
		return convertView;
	}
}
