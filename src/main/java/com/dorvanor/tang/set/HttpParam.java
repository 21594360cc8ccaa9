/*
 * Name-value pair for a request: toString gives "name=value" with only the value URL-encoded as
 * UTF-8, so "a b" becomes "a+b" and a null value becomes "null".
 */
package com.dorvanor.tang.set;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpParam {

	public String name;
	public String value;

	public HttpParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		try {
			return name + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return name + "=" + value;
		}
	}
}
