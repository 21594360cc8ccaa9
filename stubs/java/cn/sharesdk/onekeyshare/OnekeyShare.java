/*
 * Stand-in for Mob's cn.sharesdk.onekeyshare.OnekeyShare (ShareSDK is not served by any registry):
 * show() opens the system share chooser with the title, text and url set before.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	private String title;
	private String titleUrl;
	private String text;
	private String imagePath;
	private String url;
	private String site;
	private String siteUrl;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	/**
	 * imagePath, site and siteUrl are stored but never used here, unlike the real OnekeyShare,
	 * which puts them in the share.
	 */
	public void show(Context context) {
		String link = url != null ? url : titleUrl;
		String body = text == null ? "" : text;
		if (link != null && !body.contains(link))
			body = body.length() == 0 ? link : body + " " + link;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
