/*
 * One timetable entry: a weekday number, a send time and the content text.
 */
package com.welsatro.pocketschool.teacher.bean;

public class CurriculumBean
{
	public int weekDay;  //1/2/3/4/5   周一、周二、周三、周四、周五
	public String sendTime;
	public String content;
}
