/*
 * Holds one row of the saved-accounts table as read back by readAll.
 */
package com.welsatro.pocketschool.teacher.bean;

public class AccountBean
{
	public String account;
	public String password;
	public String school;
	public int id;
}
