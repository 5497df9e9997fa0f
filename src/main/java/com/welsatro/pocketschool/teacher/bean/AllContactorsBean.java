/*
 * Server result with code and msg plus a list of per-class contact groups.
 */
package com.welsatro.pocketschool.teacher.bean;

import java.util.LinkedList;

public class AllContactorsBean extends XmlReturnBean
{
	public LinkedList<ClassContactorsBean> classContactorList;	//班级联系人列表classContactors/item
}
