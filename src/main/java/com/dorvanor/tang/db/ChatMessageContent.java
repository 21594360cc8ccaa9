/*
 * Column names and the table name "jmessage" used to store chat message rows, such as type,
 * content, time, sender, direction, read flag and image fields.
 */
package com.dorvanor.tang.db;

/**
 * 短信聊天内容
 */
public class ChatMessageContent{
	public static String TABLENAME = "jmessage";
	public static String MSG_TYPE = "msg_type"; // 消息的类型
	public static String CONTENT_TYPE = "content_type"; // 内容的类型
	public static String CONTENT = "content"; // 发送的文字信息
	public static String TIME = "time"; // 发送的时间
	public static String FROM = "fromx"; // 发送方
	public static String WAY = "way"; // 发送的已接收或者发送
	public static String ID = "id"; 
	public static String TITLE = "title"; // 发送的图片信息
	public static String CORVER = "corver"; // 图片封面
	public static String URL = "url"; // 发送的图片url
	public static String READ = "isread"; // 已读未读	
	
	
}
