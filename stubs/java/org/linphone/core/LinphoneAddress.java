/*
 * Stand-in for liblinphone's org.linphone.core.LinphoneAddress (the SIP core is not served by any registry):
 * a SIP address "sip:user@domain" with an optional display name.
 */
package org.linphone.core;

public class LinphoneAddress {
	private final String userName;
	private final String domain;
	private String displayName;

	public LinphoneAddress(String uri) {
		// Unlike liblinphone, a quoted display name is not parsed.
		String s = uri.startsWith("sip:") ? uri.substring(4) : uri;
		int at = s.indexOf('@');
		userName = at < 0 ? s : s.substring(0, at);
		domain = at < 0 ? "" : s.substring(at + 1);
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String asStringUriOnly() {
		return "sip:" + userName + (domain.length() > 0 ? "@" + domain : "");
	}

	public String toString() {
		return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
	}
}
