/*
 * Server result with code and msg wrapping a list of timetable entries.
 */
package com.welsatro.pocketschool.teacher.bean;

import java.util.LinkedList;

public class CurriculumListBean extends XmlReturnBean
{
	public LinkedList<CurriculumBean> list;
}
