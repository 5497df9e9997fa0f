/*
 * One class group of contacts: its name, its member count kept as text, and its contact list.
 */
package com.welsatro.pocketschool.teacher.bean;

import java.util.LinkedList;

public class ClassContactorsBean extends XmlReturnBean
{
	public String className;	//班级名称
	public String classNum;		//该班级共有多少人
	public LinkedList<ContactorBean> letterList;	
}
