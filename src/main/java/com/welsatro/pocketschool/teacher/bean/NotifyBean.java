/*
 * One notice or message. The contacts table keeps only its fid, content, sendTime and fromUser,
 * and readAllByPhone rebuilds one only when the stored fid is above zero.
 */
package com.welsatro.pocketschool.teacher.bean;

public class NotifyBean
{
	public String title;
	public String content;
	public String sendTime;
	public int status;	//跟发送接口的状态一一对应
	public int isSemder;
	public String fromUser;	//信息发自
	public String sendPhone;
	public int receiptStatus;	//回执信息的状态
	public int typeStatus;	//消息类型
	
	
	//从数据库读取的
	public int db_id;  	//数据库的ID
	public int fid;
	public int fisaudit;
	public boolean isRepeat = false;//本消息有没有发生过重复
}
