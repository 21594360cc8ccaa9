/*
 * Holds a single shared, mutable static int that starts at zero.
 */
package com.dorvanor.tang.db;

public class GlobelMessage {
	/***
	 * 显示区域总个数
	 */
	public static int THEVIEWSIZE = 0;
}
