/*
 * Stand-in for liblinphone's org.linphone.core.LinphoneCallLog (the SIP core is not served by any registry):
 * one entry of the SIP core's call history.
 */
package org.linphone.core;

public interface LinphoneCallLog {

	class CallStatus {
		public static final CallStatus Success = new CallStatus("Sucess");
		public static final CallStatus Aborted = new CallStatus("Aborted");
		public static final CallStatus Missed = new CallStatus("Missed");
		public static final CallStatus Declined = new CallStatus("Declined");

		private final String mStringValue;

		private CallStatus(String aStringValue) {
			mStringValue = aStringValue;
		}

		public String toString() {
			return mStringValue;
		}
	}

	LinphoneAddress getFrom();

	LinphoneAddress getTo();

	CallDirection getDirection();

	CallStatus getStatus();

	/** start of the call, epoch milliseconds */
	long getTimestamp();

	/** length of the call in seconds */
	int getCallDuration();
}
