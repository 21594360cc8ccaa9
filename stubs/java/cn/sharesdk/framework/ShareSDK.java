/*
 * Stand-in for Mob's cn.sharesdk.framework.ShareSDK (ShareSDK is not served by any registry):
 * the SDK initialisation the share screen calls before sharing.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static Context appContext;

	public static synchronized void initSDK(Context context) {
		appContext = context.getApplicationContext();
	}
}
