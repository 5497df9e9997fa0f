/*
 * A count together with a list of notices, without the base code and msg.
 */
package com.welsatro.pocketschool.teacher.bean;

import java.util.LinkedList;

public class DetailListBean
{
	public int count;
	public LinkedList<NotifyBean> detailList;
}
