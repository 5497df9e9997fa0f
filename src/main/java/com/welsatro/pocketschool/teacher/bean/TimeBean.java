package com.welsatro.pocketschool.teacher.bean;

/**
 * One poll interval: the message type and its interval in seconds.
 */
public class TimeBean {
	private int pid;
	private int time;
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
}
