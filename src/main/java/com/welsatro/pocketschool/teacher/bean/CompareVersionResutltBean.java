/*
 * Version-check result that adds an update code, a message and a link to the base code and msg.
 */
package com.welsatro.pocketschool.teacher.bean;

public class CompareVersionResutltBean extends XmlReturnBean
{
	public int updateCode;
	public String updateMsg;
	public String updateUrl;
}
