/*
 * Every server result type extends this; code starts at 0 when a result is created.
 */
package com.welsatro.pocketschool.teacher.bean;

/**
 * 接口返回的code,msg参数的基类
 *
 */
public class XmlReturnBean
{
	public int code = 0;
	public String msg;
}
