/*
 * Declares getAllontact, whose body is empty, so calling it does nothing.
 */
package com.dorvanor.utils;

public class ContactDBManager {

	public void getAllontact() {
	}

}
