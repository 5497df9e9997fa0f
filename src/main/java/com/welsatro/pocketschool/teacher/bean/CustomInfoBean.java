/*
 * Profile of the logged-in user, carried by LoginResultBean.user. It holds school, grade, class
 * and role details, contact fields and a session id, with one id as text and classId as a number.
 */
package com.welsatro.pocketschool.teacher.bean;

public class CustomInfoBean
{
	public String schoolName;	//学校名字
	public String depart;	
	public String address;	//联系地址
	public String account;	//登录账号
	public String sex;		//性别
	public int roleType;	//角色
	public String sessionId;
	
	public String id;
	public String gradeName;
	public String name;
	public String phoneNumber;
	public String className;	//用户所在班级
	public int isAuditing;		//是否审核
	
	public int classId;
	public String schoolAddress;//学校地址
	public String headerTeacherName;	//班主任名字
}
