/*
 * Column names and the table name for stored chat messages. MySqliteHelper builds its CREATE TABLE
 * statement from these. They are public and non-final, so reassigning one changes every later use
 * of it.
 */
package com.dorvanor.utils;

public class ChatMessageContent {
	//数据库的表的名称
	public static String TABLENAME = "jmessage";
	
	//消息类型：单聊，群聊
		public static String MSG_TYPE = "msg_type";
		
	//消息的内容类型如：ping,pong,text_message等等
	public static String CONTENT_TYPE = "content_type";
	//消息的内容
	public static String CONTENT = "content";
	//消息发送的时间
		public static String TIME = "time";
	//消息所属的客户（发件人或者收件人）
	public static String FROM = "fromx";
	
		//消息的由谁发出或者是自己收到
		public static String WAY = "way";


	
	//所属的id
	public static String ID = "id";
	
	//标题
	public static String TITLE = "title";
	
	//封面
	public static String CORVER = "corver";
	
	//链接
	public static String URL = "url";

	//是否已读
	public static String READ = "isread";
}
