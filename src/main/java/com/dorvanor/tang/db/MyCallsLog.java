/*
 * Serializable record of one call-log entry with public fields. The no-argument constructor leaves
 * every field at its default, and only the eight-argument form sets istoday.
 */
package com.dorvanor.tang.db;

import java.io.Serializable;

public class MyCallsLog implements Serializable{

	private static final long serialVersionUID = 8338952706417457410L;
	public int id;
	public String name,number,date,time,duraction;
	public int type,random;
	public boolean istoday = false;
	
	public MyCallsLog(){
		
	}
	public MyCallsLog(int id,String number,String date,String duraction,String name,int type){
		this.id = id;
		this.number = number;
		this.date = date;
		this.duraction = duraction;
		this.name = name;
		this.type = type;
		// Math.random() lies in [0, 1), so times 4 plus 1 lies in [1, 5) and the cast gives 1 to
		// 4. For example, 0.9 gives 4.6, which becomes 4.
		random = (int) (Math.random()*4+1);
	}
	public MyCallsLog(int id,String number,String date,String time,String duraction,String name,int type){
		this.id = id;
		this.number = number;
		this.date = date;
		this.time = time;
		this.duraction = duraction;
		this.name = name;
		this.type = type;		
		random = (int) (Math.random()*4+1);
	}
	public MyCallsLog(int id,String number,String date,String time,String duraction,String name,int type,boolean istoday){
		this.id = id;
		this.number = number;
		this.date = date;
		this.time = time;
		this.duraction = duraction;
		this.name = name;
		this.type = type;
		this.istoday = istoday;
		random = (int) (Math.random()*4+1);
	}
	
}
