/*
 * Stand-in for mediastreamer's org.linphone.mediastream.Hacks (the SIP core is not served by any registry):
 * device quirks; tells whether the phone has a hardware echo canceller.
 */
package org.linphone.mediastream;

import android.os.Build;

public final class Hacks {
	private static final String[] BUILT_IN_EC_DEVICES = { "GT-I9000", "GT-I9010", "GT-P1000", "GT-I9100", "GT-I9300",
			"SGH-T959", "SGH-I897", "SCH-I500", "SPH-D700", "GT-S5570" };

	private Hacks() {
	}

	public static boolean hasBuiltInEchoCanceller() {
		for (String device : BUILT_IN_EC_DEVICES) {
			if (device.equalsIgnoreCase(Build.DEVICE) || device.equalsIgnoreCase(Build.MODEL))
				return true;
		}
		return false;
	}
}
