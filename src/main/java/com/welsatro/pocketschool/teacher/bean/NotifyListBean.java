/*
 * One list of notices together with its total count.
 */
package com.welsatro.pocketschool.teacher.bean;

import java.util.LinkedList;

public class NotifyListBean
{
	public LinkedList<NotifyBean> infoList;
	public int count;	//返回总数
}
