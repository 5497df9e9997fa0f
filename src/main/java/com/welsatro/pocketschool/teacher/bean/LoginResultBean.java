/*
 * Login result with code and msg, the same update fields as the version check, and the user
 * profile.
 */
package com.welsatro.pocketschool.teacher.bean;

public class LoginResultBean extends XmlReturnBean
{
	public int updateCode;
	public String updateMsg;
	public String updateUrl;
	public CustomInfoBean user;
}
