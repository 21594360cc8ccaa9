/*
 * Stand-in for liblinphone's org.linphone.core.LinphoneCallLogImpl (the SIP core is not served by any registry),
 * public and with getType(): the Android CallLog type of the entry as a number string.
 */
package org.linphone.core;

public class LinphoneCallLogImpl implements LinphoneCallLog {
	private final CallDirection direction;
	private final CallStatus status;
	private final LinphoneAddress from;
	private final LinphoneAddress to;
	private final long timestamp;
	private final int duration;

	public LinphoneCallLogImpl(CallDirection direction, CallStatus status, LinphoneAddress from, LinphoneAddress to, long timestamp, int duration) {
		this.direction = direction;
		this.status = status;
		this.from = from;
		this.to = to;
		this.timestamp = timestamp;
		this.duration = duration;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public LinphoneAddress getTo() {
		return to;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public CallStatus getStatus() {
		return status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getCallDuration() {
		return duration;
	}

	/** android.provider.CallLog.Calls type: "1" incoming, "2" outgoing, "3" missed */
	public String getType() {
		if (direction == CallDirection.Outgoing)
			return "2";
		return status == CallStatus.Missed ? "3" : "1";
	}
}
