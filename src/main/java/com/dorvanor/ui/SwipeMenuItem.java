/*
 * Holds one swipe-menu entry's title, icon resource, background, title color and size, and pixel
 * width, which SwipeMenuListView reads to build the entry's view and to sum the menu width.
 */
package com.dorvanor.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
	private Context mContext;
	private String title;
	private int icon;
	private Drawable background;
	private int titleColor = Color.BLACK;
	private int titleSize = 14;
	/**
	 * Defaults to 0, so an entry never given a width adds nothing to the menu; if every entry is
	 * left at 0 the menu width is 0 and no horizontal swipe starts.
	 */
	private int width;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public Drawable getBackground() {
		return background;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	/** In sp. */
	public int getTitleSize() {
		return titleSize;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	/** In px. */
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
