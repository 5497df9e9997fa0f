/*
 * Server result with code and msg holding the notices awaiting audit; the list stays null until
 * something assigns it.
 */
package com.welsatro.pocketschool.teacher.bean;

import java.util.LinkedList;

/**
 * 审核信息的列表
 */
public class AuditingInfosBean extends XmlReturnBean
{
	public LinkedList<NotifyBean> auditingInfoLists = null;
}
