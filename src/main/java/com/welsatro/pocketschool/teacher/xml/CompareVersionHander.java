/*
 * Reads a version-check response into the CompareVersionResutltBean held in result. startElement
 * creates the bean at the return element and records the open tag in nodeName. characters then
 * parses Code and UpdateCode as integers and copies ErrorMsg, UpdateMsg and UpdateUrl as text, and
 * endElement clears the buffer and the tag. endDocument nulls readData and nodeArr, so an instance
 * handles one document only.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.CompareVersionResutltBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * @Filename CompareVersionHander.java
 * @Description 解析版本比较结果的Handler文件
 */
public class CompareVersionHander extends DefaultHandler {
	
	public CompareVersionResutltBean result;
	
	private String[] nodeArr = { "Code",            	//0
			  "ErrorMsg",      			//1	返回信息描述*
			  "UpdateCode",     	//2
			  "UpdateMsg",    	//3
			  "UpdateUrl",     	//4
			  
	};
	private String RETURN = "return";
	StringBuffer readData = new StringBuffer();//记录读取到的部分内容
	private String nodeName = null;//记录开始标签的节点名称
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		if(MyApplication.isDebug)
			Log.e("CompareVersionHander解析", "**********解析开始******************");
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		if(MyApplication.isDebug)
			Log.e("CompareVersionHander解析", "**********解析结束 ******************");
		RETURN = null;
		nodeArr = null;
		readData = null;
		nodeName = null;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);
		nodeName = localName;
		readData.delete(0, readData.length());
		if(localName.equals(RETURN) )
		{
			result = new CompareVersionResutltBean();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);
		readData.delete(0, readData.length());
		// Resetting nodeName stops whitespace between elements from being written into the last
		// field.
		nodeName = null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)throws SAXException 
	{
		super.characters(ch, start, length);
		if( nodeName != null && length>0)
		{
			// Text for one element can arrive in several calls; appending and then reassigning
			// means the last call leaves the whole value, so "2" then "5" gives updateCode 2 and
			// then 25.
			readData.append(new String(ch, start, length));
			if(nodeName.equals(nodeArr[0]))
			{
				// Code must come after the return tag, because result is only created there.
				this.result.code = Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[1]))
			{
				this.result.msg = readData.toString();	
			}else if(nodeName.equals(nodeArr[2]))
			{
				this.result.updateCode = Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[3]))
			{
				this.result.updateMsg = readData.toString();	
			}else if(nodeName.equals(nodeArr[4]))
			{
				this.result.updateUrl = readData.toString();	
			}
		}
	}
}
