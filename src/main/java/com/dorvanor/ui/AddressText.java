package com.dorvanor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Number field of the dialer: digits come from the Numpad, so the soft keyboard stays hidden.
 */
public class AddressText extends EditText {

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Requires API 21 or later. Focus and cursor still work for Numpad insertion; only the
		// soft keyboard is suppressed.
		setShowSoftInputOnFocus(false);
	}
}
