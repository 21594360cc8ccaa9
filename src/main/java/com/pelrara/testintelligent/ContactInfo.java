/*
 * Plain holder for one contact's number, name, formatted number and person id.
 */
package com.pelrara.testintelligent;

final class ContactInfo {
	public String number, name, formattedNumber;
	public long personId;
}
