/*
 * One contact with an unread count and messages. The contacts table stores only the first
 * listterList entry, and readAllByPhone sets db_id and rebuilds at most one message.
 */
package com.welsatro.pocketschool.teacher.bean;

import java.util.LinkedList;

public class ContactorBean
{
	public String senderName;
	public int sex;
	public String account;
	public String roleName;
	public String courseName;
	public String senderPhone;
	public String pinyin;
	public int count;	//这个联系人未读消息总数
	/**
	 * Only the first element is persisted by PocketSchoolDBContactors.
	 */
	public LinkedList<NotifyBean> listterList;
	
	
	public int isOnLine;	//是否在线
	
	
	//从数据库读取的
	public int db_id;		//数据库的ID
}
