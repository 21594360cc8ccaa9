/*
 * Plain holder for one chat message in the conversation view: database id, text, direction and
 * display time, written and read through getters and setters.
 */
package com.dorvanor.tang.db;

/**
 * 聊天窗口里显示的一条消息
 */
public class MessageLog {
	private int id; // 数据库主键 msg_id
	private String content;
	private String way; // "1" 自己发出
	private String time; // 显示用的时间

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getWay() {
		return way;
	}

	public void setWay(String way) {
		this.way = way;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
