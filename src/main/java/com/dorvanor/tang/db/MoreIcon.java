/*
 * Plain holder for one entry of the "more" page: icon address, title and target url, filled
 * through setters and read through getters.
 */
package com.dorvanor.tang.db;

/**
 * moreapi.php 返回的一个"更多"图标
 */
public class MoreIcon {
	private String icon; // 图标地址
	private String title;
	private String url; // 网页地址, 或全是数字时拨打客服

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
