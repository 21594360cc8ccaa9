/*
 * Inflates the numpad layout and gives each key in KEYS one shared listener that writes the
 * button's label into the AddressText passed to setAddressWidget. Until that call, presses are
 * ignored.
 */
package com.dorvanor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorvanor.R;

/**
 * Keys 0-9, * and #; each press writes its label into the connected AddressText at the cursor.
 */
public class Numpad extends LinearLayout implements AddressAware {
	private static final int[] KEYS = { R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4, R.id.Digit5,
			R.id.Digit6, R.id.Digit7, R.id.Digit8, R.id.Digit9, R.id.DigitStar, R.id.Digit00, R.id.DigitHash };
	private AddressText address;

	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.numpad, this, true);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (address == null) return;
				CharSequence key = ((Button) v).getText();
				// getSelectionStart is -1 when the field has no cursor, and the label is then
				// appended. Otherwise the label is inserted at the cursor without replacing any
				// selection, so "12|34" with key 5 becomes "12534".
				int begin = address.getSelectionStart();
				if (begin == -1) {
					address.append(key);
				} else {
					address.getText().insert(begin, key);
				}
			}
		};
		for (int id : KEYS) {
			findViewById(id).setOnClickListener(listener);
		}
	}

	@Override
	public void setAddressWidget(AddressText addressText) {
		address = addressText;
	}
}
