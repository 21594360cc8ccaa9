/*
 * The host's part: the app's own Application (com.dorvanor.App) with the stand-ins the phone and the
 * operator would provide brought up first: the backend server, the call-log and contacts providers, and
 * Robolectric's media player knowing every sound the app plays (its own prompt and the downloaded one).
 * robolectric.properties names it for every test, and the start runner uses it too.
 */
package com.dorvanor.host;

import com.dorvanor.App;
import com.dorvanor.LinphoneManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class HostApp extends App {
	public static BackendServer server;

	@Override
	public void onCreate() {
		server = BackendServer.start();
		// a new process: no SIP core left from the previous test's application
		LinphoneManager.destroy();
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		// Any source lasts 200 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		super.onCreate();
	}
}
