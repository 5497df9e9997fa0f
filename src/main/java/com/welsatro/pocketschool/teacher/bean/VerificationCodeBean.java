/*
 * Server result with code and msg carrying a verification code string.
 */
package com.welsatro.pocketschool.teacher.bean;

public class VerificationCodeBean extends XmlReturnBean
{
	public String verificationCode;
}
