/*
 * Reads a curriculum response into the CurriculumListBean held in result. The return element
 * creates result, Infos creates its list, and each Item creates a CurriculumBean. characters fills
 * that bean with SendTime, Week and Content, and endElement appends it to the list. Because item
 * is shared between callbacks, Infos must come before any Item, and every value tag must sit
 * inside an Item. endDocument nulls readData and nodeArr, so each instance parses one document
 * only.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.CurriculumBean;
import com.welsatro.pocketschool.teacher.bean.CurriculumListBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DoingNowHandler extends DefaultHandler {
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		if(MyApplication.isDebug)
			Log.e("DoingNowHandler解析", "**********解析开始******************");
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		if(MyApplication.isDebug)
			Log.e("DoingNowHandler解析", "**********解析结束******************");
		nodeArr = null;
		nodeName = null;
		item = null;
		if(readData != null)
		{
			readData.delete(0, readData.length());
			readData = null;
		}
	}

	private String[] nodeArr = { 
									"return",            		//0	
									"Code",            		//1
									"ErrorMsg",        		//2	返回错误信息描述
									"Infos",            	//3
									"Item",            		//4
									"SendTime",            	//5
									"Week",            		//6
									"Content",            	//7
									};
	private String nodeName = null;//记录开始标签的节点名称
	public CurriculumListBean result = null;
	StringBuffer readData = new StringBuffer();//记录读取到的部分内容
	CurriculumBean item = null;
	
	@Override
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);
		nodeName = localName;
		readData.delete(0, readData.length());
		if(nodeName.equals(nodeArr[0]))//return
		{
			result = new CurriculumListBean();
		}else if(nodeName.equals(nodeArr[3]))//Infos
		{
			result.list = new LinkedList<CurriculumBean>();
		}else if(nodeName.equals(nodeArr[4]))//Item
		{
			item = new CurriculumBean();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException 
	{
		super.endElement(uri, localName, qName);
		if(localName.equals(nodeArr[4]))
		{
			// Every Item is appended in document order, including one with no text.
			result.list.add(item);
		}
		readData.delete(0, readData.length());
		// Clearing nodeName makes characters() ignore whitespace between tags until the next start
		// tag.
		nodeName = null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if(nodeName != null && length != 0)
		{
			// Pieces of one text node build up here and each call reassigns the field, so the last
			// call holds the full value. Week goes through Integer.valueOf, so non-numeric text
			// throws NumberFormatException out of the parse.
			readData.append(new String(ch, start, length));
			if(nodeName.equals(nodeArr[1]))
			{
				this.result.code=Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[2]))
			{
				this.result.msg= readData.toString();	
			}else if(nodeName.equals(nodeArr[5]))
			{
				item.sendTime = readData.toString();
			}else if(nodeName.equals(nodeArr[6]))
			{
				item.weekDay = Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[7]))
			{
				item.content = readData.toString();
			}
		}
	}
}
