/*
 * Groups Contact entries under the index letter held in abc.
 */
package com.dorvanor.tang.db;

import com.dorvanor.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactBeanAbc {
	public String abc;
	public List<Contact> bean = new ArrayList<Contact>();
}
