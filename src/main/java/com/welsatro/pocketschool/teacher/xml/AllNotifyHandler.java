/*
 * Turns a notification response into the AllNotifyBean held in allNotify. startElement creates the
 * bean at the return element, a NotifyListBean at each list element, and a NotifyBean at each Item
 * or TodayCourse. characters fills fields of the current objects, and endElement attaches finished
 * items and lists to the bean. Because tmpNotifyList and tmpNotify are shared across callbacks,
 * return must open before any value, and a list must open before its Count and Items. endDocument
 * clears nodeArr, so an instance parses one document only.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.AllNotifyBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.bean.NotifyListBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AllNotifyHandler extends DefaultHandler{
	
	public AllNotifyBean allNotify;
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		if(MyApplication.isDebug)
			Log.e("AllNotifyHandler解析", "**********解析开始******************");
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		if(MyApplication.isDebug)
			Log.e("AllNotifyHandler解析", "**********解析结束******************");
		nodeArr = null;
		tmpNotifyList = null;
		tmpNotify = null;
	}
	
	NotifyListBean tmpNotifyList;
	NotifyBean tmpNotify;
	/**
	 * Indexes into this array pick the tag names in every callback, so the numbered comments must
	 * stay in step if entries are added or moved.
	 */
	private String[] nodeArr = { "Code",            	//0
								"ErrorMsg",           	//1	返回错误信息描述
								"NotifyList",   		//2
								"SystemNotifyList",		//3
								"Count",		        //4
								"Fid",			        //5	信息Id
								"Title",		        //6	通知标题
								"FromUser",    			//7	发布人姓名
								"Content",			    //8	通知内容
								"SendTime",    			//9
								"TypeStatus",    		//10
								"Fisaudit",	    		//11
								"ReceiptStatus",    	//12
								"SchoolNotifyList",		//13
								"ClassNotifyList",		//14
								"TeachingInformationNotifyList",//15
								"SocialNotifyList",		//16
								"TodayCourse",			//17
								"EducationNewsNotifyList",//18
								"CheckPendingNotifyList",//19
						};
	private String RETURN = "return";
	private String ITEM = "Item";
	
	private String nodeName = null;//记录开始标签的节点名称
	StringBuffer readData = new StringBuffer();//记录读取到的部分内容
	
	@Override
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);
		nodeName = localName;
		// Clearing here keeps text from a previous element out of this element's value.
		readData.delete(0, readData.length());
		if(localName.equals(RETURN))
		{
			allNotify = new AllNotifyBean();
		}else if(localName.equals(nodeArr[3])||localName.equals(nodeArr[13])||localName.equals(nodeArr[14])||localName.equals(nodeArr[15])||localName.equals(nodeArr[16])||localName.equals(nodeArr[18])||localName.equals(nodeArr[19]))
		{
			tmpNotifyList = new NotifyListBean();
			tmpNotifyList.infoList = new LinkedList<NotifyBean>();
		}else if(localName.equals(ITEM)||localName.equals(nodeArr[17]))
		{
			tmpNotify = new NotifyBean();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);
		if(localName != null)
		{
			if(localName.equals(nodeArr[3]))
			{
				allNotify.systemNotifyList = tmpNotifyList;
			}else if(localName.equals(nodeArr[13]))
			{
				allNotify.schoolNotifyList = tmpNotifyList;
			}else if(localName.equals(nodeArr[14]))
			{
				allNotify.classNotifyList = tmpNotifyList;
			}else if(localName.equals(nodeArr[18]))
			{
				allNotify.teachNewsList = tmpNotifyList;
			}else if(localName.equals(ITEM))
			{
				// Items without content are dropped, so a list can end up shorter than its Count
				// value.
				if(tmpNotify.content != null && tmpNotify.content.length()>0)
					tmpNotifyList.infoList.add(tmpNotify);
			}else if(localName.equals(nodeArr[8])){
				// Content is read at the end tag, not in characters(), so the full trimmed text is
				// kept even when the parser delivers it in pieces.
				tmpNotify.content = readData.toString().trim();
			}else if(localName.equals(nodeArr[17])){
				// isRepeat marks a course whose fid equals that of a TodayCourse already stored
				// earlier in this document; the newer course then replaces it.
				if(allNotify.todayCurriculum != null && tmpNotify.fid == allNotify.todayCurriculum.fid)
					tmpNotify.isRepeat = true;
				else
					tmpNotify.isRepeat = false;
				allNotify.todayCurriculum = tmpNotify;
			}else if(localName.equals(nodeArr[19])){
				allNotify.infoiAuditingList = tmpNotifyList;
			}
		}
		readData.delete(0, readData.length());
		nodeName = null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)throws SAXException 
	{
		super.characters(ch, start, length);
		if(nodeName != null && length>0)
		{
			String tmp;
			// readData keeps growing across calls for the same element, so each assignment below
			// overwrites the field with all the text seen so far. For example, Fid delivered as
			// "12" and then "3" parses as 12 and then 123.
			readData.append(new String(ch, start, length));
			if(nodeName.equals(nodeArr[0]))
			{
				allNotify.code=Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[1]))
			{
				allNotify.msg = readData.toString();	
			}else if(nodeName.equals(nodeArr[4])){
				
				tmpNotifyList.count=Integer.valueOf(readData.toString());
				
			}else if(nodeName.equals(nodeArr[5]))
			{
				tmpNotify.fid = Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[6]))
			{
				tmpNotify.title = readData.toString();
			}else if(nodeName.equals(nodeArr[7]))
			{
				tmpNotify.fromUser = readData.toString();
			}else if(nodeName.equals(nodeArr[9]))
			{
				tmpNotify.sendTime = readData.toString();
			}else if(nodeName.equals(nodeArr[10]))
			{
				tmpNotify.typeStatus = Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[11]))
			{
				tmpNotify.fisaudit = Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[12])){
				tmp = readData.toString();
				// The literal text "null" leaves receiptStatus unchanged, so Integer.valueOf is
				// never called on it.
				if(tmp != null && !tmp.equals("null"))
					tmpNotify.receiptStatus = Integer.valueOf(tmp);
			}
		}
	}
}
