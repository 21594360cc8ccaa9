/*
 * String checks: isNull treats null and "" alike, and isPwd needs one or more ASCII letters or
 * digits, so "" fails.
 */
package com.dorvanor.tang.set;

public class Util {

	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	/** 密码只能包含数字和字母 */
	public static boolean isPwd(String pwd) {
		return pwd != null && pwd.matches("[0-9A-Za-z]+");
	}
}
