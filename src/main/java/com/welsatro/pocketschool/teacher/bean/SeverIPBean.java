/*
 * Server result with code and msg giving a socket host and port, both kept as text.
 */
package com.welsatro.pocketschool.teacher.bean;

public class SeverIPBean extends XmlReturnBean
{
	public String ip;	//SOCKET服务IP
	public String port;	//SOCKET服务端口
}
