/*
 * Stand-in for Mob's cn.sharesdk.framework.ShareSDK (ShareSDK is not served by any registry):
 * the SDK initialisation the share screen calls before sharing. Nothing to set up here: the OnekeyShare
 * stand-in hands the share to the system's chooser.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}
