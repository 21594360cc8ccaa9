package com.dorvanor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorvanor.host.BackendServer;
import com.dorvanor.host.HostApp;
import com.dorvanor.tang.set.UserConfig;

import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Shared by the job tests: waiting for the app's background work, and a user as registration leaves him. */
public final class Jobs {
	/**
	 * Static helpers only.
	 */
	private Jobs() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static BackendServer server() {
		// One backend for the whole test run. Flags set on it stay set until a test clears them.
		return HostApp.server;
	}

	/** Runs the main looper, letting worker threads and HTTP replies arrive, until the condition holds (15 s at most). */
	public static void until(String what, Callable<Boolean> condition) throws Exception {
		// 15 s deadline. The looper is idled before each check so posted results are seen, and the
		// 20 ms sleep lets worker threads progress.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for: " + what);
	}

	/** Runs the main looper for a while, for work whose end shows no sign. */
	public static void settle(long ms) throws InterruptedException {
		// No condition to check. It idles every 20 ms, e.g. settle(50) idles about three times.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits until no other thread runs the app's code (15 s at most): a test then ends with the app's background work done. */
	public static void quiet() throws Exception {
		until("the app's background threads to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
					for (StackTraceElement f : t.getValue()) {
						// The test's own thread and the com.dorvanor.host backend are in the same
						// package root, so both are excluded. Only the app's own threads count as
						// busy.
						if (t.getKey() != Thread.currentThread() && f.getClassName().startsWith("com.dorvanor.")
								&& !f.getClassName().startsWith("com.dorvanor.host.")) {
							return false;
						}
					}
				}
				return true;
			}
		});
	}

	/** An account on the backend and the preferences a finished registration leaves on the phone. */
	public static BackendServer.Account registered(String phone, String pwd) {
		BackendServer.Account account = server().createAccount(phone, pwd);
		Context c = app();
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putString(c.getString(R.string.pref_username_key), phone)
				.putString(c.getString(R.string.pref_passwd_key), pwd)
				.putInt(c.getString(R.string.setting_reg_uid), account.uid)
				.putBoolean(c.getString(R.string.first_launch_suceeded_once_key), true).commit();
		// Called after the commit, so it reads the values just written.
		UserConfig.getInstance().getUserConfig(c);
		return account;
	}
}
