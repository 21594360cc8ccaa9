/*
 * Static helpers that read a stream fully into bytes, check that a string holds only ASCII digits,
 * trigger garbage collection, report free heap, and map password characters.
 */
package com.dorvanor.tang.set;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Misc {

	public static byte[] getData(InputStream inputstream, String encoding) throws IOException {

		// A null stream gives null instead of an empty array.
		if (inputstream == null) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] data = new byte[4096];
			Gc1();
			int size = 0;
			while ((size = inputstream.read(data)) >= 0) {
				baos.write(data, 0, size);
			}
		} catch (Exception eee) {
			throw eee;
		}

		byte[] buffer = baos.toByteArray();

		try {
			baos.close();
		} catch (Exception eee) {

		}

		return buffer;
	}

	public static boolean isNum(String value) {
		// Starts true, so null and the empty string both count as numeric; any character outside 0
		// to 9, as in 12a, makes it false.
		boolean result = true;
		if (value != null) {
			char[] ch = value.toCharArray();

			for (int i = 0; i < value.length(); i++) {
				if (ch[i] <= '9' && ch[i] >= '0') {

				} else {
					result = false;
				}
			}
		}
		return result;
	}

	public static void Gc1() {

		// Collects only when free heap is under 10240 bytes.
		if (Runtime.getRuntime().freeMemory() < 1024 * 10l) {
			System.gc();
			Runtime.getRuntime().freeMemory();
		}
	}

	public static void Gc() {
		System.gc();
		Runtime.getRuntime().freeMemory();
	}

	public static String getFreeMemory() {
		long r = Runtime.getRuntime().freeMemory() / 1024;
		return r + "k";
	}

	public static String cryptDataByPwd(String data) {
		if (data == null || data.length() == 0) {
			return null;
		}
		char[] chs = new char[data.length()];
		int dataLen = data.length();
		// Only the first 512 characters are mapped.
		if (dataLen > 512) {
			dataLen = 512;
		}

		for (int i = 0; i < dataLen; i++) {
			int value = (int) data.charAt(i);
			// Letters are reversed within the alphabet and switch case, a to Z and B to y; digits
			// shift by 5, 0 to 5 and 7 to 2; other characters pass through. Applying the mapping
			// twice restores the input.
			if (value > ('a' - 1) && value < ('z' + 1)) {
				value = value - 'a' + 'A';
				value = 'Z' - value + 'A';
			} else if (value > ('A' - 1) && value < ('Z' + 1)) {
				value = value - 'A' + 'a';
				value = 'z' - value + 'a';
			} else if (value >= '0' && value <= '4') {
				value = value + 5;
			} else if (value >= '5' && value <= '9') {
				value = value - 5;
			}
			chs[i] = (char) value;
		}

		return new String(chs);
	}

}
