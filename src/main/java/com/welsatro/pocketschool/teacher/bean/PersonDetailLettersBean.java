/*
 * Server result with code and msg wrapping one contact's message list.
 */
package com.welsatro.pocketschool.teacher.bean;

public class PersonDetailLettersBean extends XmlReturnBean
{
	public NotifyListBean myLetter;
}
