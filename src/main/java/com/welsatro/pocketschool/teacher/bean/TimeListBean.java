/*
 * Status code, status remark and a list of TimeBean, exposed through getters and setters.
 */
package com.welsatro.pocketschool.teacher.bean;

import java.util.ArrayList;
import java.util.List;

public class TimeListBean {

	private String stautsRemark;
	private List<TimeBean> list;
	private int stauts;

	public int getStauts() {
		return stauts;
	}

	public void setStauts(int stauts) {
		this.stauts = stauts;
	}

	public String getStautsRemark() {
		return stautsRemark;
	}

	public void setStautsRemark(String stautsRemark) {
		this.stautsRemark = stautsRemark;
	}

	/**
	 * Creates and keeps an empty ArrayList on first read, so getList never returns null, even
	 * after setList(null).
	 */
	public List<TimeBean> getList() {
		if (list == null) {
			list = new ArrayList<TimeBean>();
		}
		return list;
	}

	public void setList(List<TimeBean> list) {
		this.list = list;
	}


}
