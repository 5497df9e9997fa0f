/*
 * Sorts contact lists in place, largest value first, by either the isOnLine field or the count
 * field. Collections.sort is stable, so contacts with equal values keep their existing relative
 * order.
 */
package com.welsatro.pocketschool.teacher.util;

import com.welsatro.pocketschool.teacher.bean.ContactorBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class SortList {
	
	public static void sortLettersListByOnline(LinkedList<ContactorBean> lettersList)//大->小
	{
		Comparator<ContactorBean> comparater = new Comparator<ContactorBean>(){

			@Override
			public int compare(ContactorBean lhs, ContactorBean rhs) {
				// Returning -1 when lhs is larger puts larger values first; for example, 1 sorts
				// before 0.
				return lhs.isOnLine>rhs.isOnLine?-1:(lhs.isOnLine<rhs.isOnLine?1:0);
			}
			
		};
		Collections.sort(lettersList, comparater);
	}
	
	public static void sortLettersListByDisreadCount(LinkedList<ContactorBean> lettersList)//大->小
	{
		Comparator<ContactorBean> comparater = new Comparator<ContactorBean>(){

			@Override
			public int compare(ContactorBean lhs, ContactorBean rhs) {
				return lhs.count>rhs.count?-1:(lhs.count<rhs.count?1:0);
			}
			
		};
		Collections.sort(lettersList, comparater);
	}
}
