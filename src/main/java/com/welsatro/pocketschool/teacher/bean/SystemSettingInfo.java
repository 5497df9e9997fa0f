/*
 * Local settings: the saved login fields start null and the ringing flag starts on.
 */
package com.welsatro.pocketschool.teacher.bean;

public class SystemSettingInfo
{
	public String account = null;
	public String password = null;
	public String school = null;
	public boolean isRinging = true;
}
