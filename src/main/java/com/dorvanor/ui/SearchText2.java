/*
 * Text field that forwards each change of its text to an ActConectPeople as a search query, once
 * one is attached through setFragment.
 */
package com.dorvanor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dorvanor.tang.set.source.ActConectPeople;

public class SearchText2 extends EditText  {

	public SearchText2(Context context) {
		super(context);
	}
	public SearchText2(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	public SearchText2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	private ActConectPeople contacts;
	@Override
	protected void onTextChanged(final CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		// Before setFragment is called, edits are not forwarded and only the normal EditText
		// handling runs.
		if (contacts != null) {
			contacts.search(text.toString());
			
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	public void setFragment(ActConectPeople contacts) {
		this.contacts = contacts;
	}
}
