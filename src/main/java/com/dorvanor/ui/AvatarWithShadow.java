package com.dorvanor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.dorvanor.R;

/**
 * The caller's picture (layout avatar: the default contact picture on a round shadow).
 */
public class AvatarWithShadow extends FrameLayout {

	public AvatarWithShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot true makes the avatar layout this FrameLayout's child, built once here.
		LayoutInflater.from(context).inflate(R.layout.avatar, this, true);
	}
}
