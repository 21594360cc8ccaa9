/*
 * Drives an ExpandableListView from two parallel arrays: group holds the titles, and child holds,
 * at the same index, the one text shown under that title. The group count comes from group alone,
 * so child must be at least as long as group, or expanding a group past its end throws.
 */
package com.dorvanor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dorvanor.R;

/**
 * Help centre: each question title is a group whose single child is its answer.
 */
public class MyAdapter extends BaseExpandableListAdapter {
	private String[] child;
	private String[] group;
	private LayoutInflater mInflater;

	public MyAdapter(String[] child, String[] group, LayoutInflater inflater) {
		this.child = child;
		this.group = group;
		mInflater = inflater;
	}

	@Override
	public int getGroupCount() {
		return group.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child: the entry of child at the group's own index.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition can only be 0 here, so it is ignored and the group index selects the text.
		return child[groupPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false; every child id is
		// 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.help_center_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(group[groupPosition]);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.help_center_child, parent, false);
		}
		((TextView) convertView.findViewById(R.id.content)).setText(child[groupPosition]);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Answers are display-only, so child rows cannot be selected or clicked.
		return false;
	}
}
