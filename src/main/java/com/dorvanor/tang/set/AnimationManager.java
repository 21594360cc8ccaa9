/*
 * Plays the shake animation resource on a given view, loading it through the stored context.
 */
package com.dorvanor.tang.set;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorvanor.R;

public class AnimationManager {
	Context context;

	public AnimationManager(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 震动动画
	 * 
	 * @param v需要震动的视图
	 */
	public void shake(View v) {
		// Loaded anew on every call rather than cached, so views never share one animation
		// instance.
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		v.startAnimation(shake);
	}

}
