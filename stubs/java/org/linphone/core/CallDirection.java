/*
 * Stand-in for liblinphone's org.linphone.core.CallDirection (the SIP core is not served by any registry):
 * the direction of a call in the SIP core's call log, compared by reference.
 */
package org.linphone.core;

public class CallDirection {
	public static final CallDirection Incoming = new CallDirection("Callincoming");
	public static final CallDirection Outgoing = new CallDirection("CallOutgoing");

	private final String mStringValue;

	private CallDirection(String aStringValue) {
		mStringValue = aStringValue;
	}

	public String toString() {
		return mStringValue;
	}
}
