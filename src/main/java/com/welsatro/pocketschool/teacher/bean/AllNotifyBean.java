/*
 * Server result with code and msg that groups several notice lists, today's curriculum entry and
 * one hide flag per section.
 */
package com.welsatro.pocketschool.teacher.bean;

public class AllNotifyBean extends XmlReturnBean
{
	public NotifyListBean schoolNotifyList;		//学校通知列表
	public NotifyListBean classNotifyList;		//班级通知列表
	public NotifyListBean systemNotifyList;		//系统通知列表
	public NotifyListBean teachNewsList;		//教育资讯列表
	public NotifyListBean infoiAuditingList;	//通知审核列表	
	public NotifyBean todayCurriculum;		//今日课程
	public boolean isSchoolHide;			//学校信息是否隐藏
	public boolean isClassHide;				//班级信息是否隐藏
	public boolean isInfoiAuditingHide;		//信息审核是否隐藏
	/**
	 * The system and education-news sections start hidden, while the other hide flags start false.
	 */
	public boolean isSystemHide = true;			//系统消息是否隐藏
	public boolean isTeachNewsHide = true;		//教育资讯是否隐藏
	public boolean isTodayCurriculumHide;	//今日课程是否隐藏
}
