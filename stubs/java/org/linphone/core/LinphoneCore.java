/*
 * Stand-in for liblinphone's org.linphone.core.LinphoneCore (the SIP core is not served by any registry):
 * keeps the SIP call history, the default proxy config (the account) and runs the echo canceller calibration.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {
	private final List<LinphoneCallLog> callLogs = new ArrayList<LinphoneCallLog>();
	private LinphoneProxyConfig defaultProxyConfig;
	private int echoCalibrations;

	public synchronized LinphoneCallLog[] getCallLogs() {
		return callLogs.toArray(new LinphoneCallLog[callLogs.size()]);
	}

	public synchronized void addCallLog(LinphoneCallLog log) {
		callLogs.add(log);
	}

	public synchronized void removeCallLog(LinphoneCallLog log) {
		callLogs.remove(log);
	}

	public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	public synchronized void setDefaultProxyConfig(LinphoneProxyConfig proxyConfig) {
		defaultProxyConfig = proxyConfig;
	}

	/** there is no audio path here: a calibration run is only counted */
	public synchronized void startEchoCalibration() {
		echoCalibrations++;
	}

	public synchronized int getEchoCalibrationCount() {
		return echoCalibrations;
	}
}
