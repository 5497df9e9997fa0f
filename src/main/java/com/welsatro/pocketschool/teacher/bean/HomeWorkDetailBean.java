/*
 * Server result with code and msg carrying homework notices and their total count.
 */
package com.welsatro.pocketschool.teacher.bean;

import java.util.LinkedList;

public class HomeWorkDetailBean extends XmlReturnBean
{
	public LinkedList<NotifyBean> homeWorkList;
	public int count;	//返回总数
}
