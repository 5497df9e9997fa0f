/*
 * Server result with code and msg listing contacts, plus a total count and an unread-message
 * count.
 */
package com.welsatro.pocketschool.teacher.bean;

import java.util.LinkedList;

public class PersonLettersBean extends XmlReturnBean
{
	public LinkedList<ContactorBean> letterList;
	public int totalCount;
	public int msgTotalCount;	//所有联系人的未读消息总数
}
