/*
 * Plain holder of five public string fields, all null until set.
 */
package com.dorvanor.tang.db;

public class Packagebean {
    public String id;
	
	public String price;
	
	public String p_name;
	
	public String p_number;   //套餐代码
	
	public String p_time;
}
