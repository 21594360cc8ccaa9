/*
 * Stand-in for liblinphone's org.linphone.core.LinphoneProxyConfig (the SIP core is not served by any registry):
 * the SIP account the core registers with.
 */
package org.linphone.core;

public class LinphoneProxyConfig {
	private final String identity;
	private final String userName;
	private final String domain;

	public LinphoneProxyConfig(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
		this.identity = "sip:" + userName + "@" + domain;
	}

	public String getIdentity() {
		return identity;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}
}
