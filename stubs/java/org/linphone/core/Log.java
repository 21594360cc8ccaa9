/*
 * Stand-in for liblinphone's org.linphone.core.Log (the SIP core is not served by any registry):
 * varargs logger writing to android.util.Log under the tag "Linphone".
 */
package org.linphone.core;

public final class Log {
	private static final String TAG = "Linphone";

	private Log() {
	}

	public static void e(Object... objects) {
		StringBuilder sb = new StringBuilder();
		Throwable t = null;
		for (Object o : objects) {
			if (o instanceof Throwable && t == null) {
				t = (Throwable) o;
			} else {
				sb.append(o);
			}
		}
		android.util.Log.e(TAG, sb.toString(), t);
	}
}
