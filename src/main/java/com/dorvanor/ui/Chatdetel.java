/*
 * Inflates one chat bubble, outgoing or incoming according to way, fills its text and time, and
 * sets RelativeLayout params that place it below the bubble with previousId. Passing each bubble's
 * id as the next one's previousId stacks them, and -1 puts a bubble at the top.
 */
package com.dorvanor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvanor.R;

/**
 * 聊天窗口里的一个气泡: 自己发出的(way 为 "1")靠右, 收到的靠左
 */
public class Chatdetel {
	private RelativeLayout view;

	public Chatdetel(Context context, String content, String way, String time,
			int id, int previousId) {
		int layout = "1".equals(way) ? R.layout.chat_bubble_outgoing
				: R.layout.chat_bubble_incoming;
		// Inflated without a parent; its layout params are set below.
		view = (RelativeLayout) LayoutInflater.from(context).inflate(layout, null);
		// The id must be unique in the container, because a later bubble refers to it through
		// BELOW.
		view.setId(id);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (previousId != -1) {
			lp.addRule(RelativeLayout.BELOW, previousId);
		}
		view.setLayoutParams(lp);
		((TextView) view.findViewById(R.id.text)).setText(content);
		((TextView) view.findViewById(R.id.time)).setText(time);
	}

	public RelativeLayout getView() {
		return view;
	}
}
