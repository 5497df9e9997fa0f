/*
 * Builds a HomeWorkDetailBean from a SAX stream of homework entries. A <return> tag creates the
 * result, <HomeWorkList> gives it an empty list, and each <Detail> opens a NotifyBean. characters
 * fills that bean field by field, and endElement appends it once the tag closes. Content is taken
 * at its own closing tag rather than in characters, trimmed, and any entry whose content ends up
 * empty is not kept.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.HomeWorkDetailBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @Description: 作业数据的解析类
 * 
 */
public class GetHomeWorkHandler extends DefaultHandler{
	private String nodeArr[]={"Code", "ErrorMsg", "HomeWork", "Count", "HomeWorkList", "Detail", "Name", "Content", "DateTime", "Status", "Fid"};
	private String RETURN="return";
	private String nodeName=null;
	StringBuffer readData=new StringBuffer();//存储节点中获取的数据
	public HomeWorkDetailBean result;//存储作业信息
	NotifyBean detail;
	
	 @Override
     public void startDocument() throws SAXException {
        super.startDocument();
      if (MyApplication.isDebug) {
		Log.e("GetHomeWorkHandler解析", "**********解析开始******************");
	}
     }
	 @Override
     public void endDocument() throws SAXException {
        super.endDocument();
       if (MyApplication.isDebug) {
		Log.e("GetHomeWorkHandler解析", "**********解析结束 ******************");
		}
        // Only detail is cleared, so readData and nodeArr stay usable and the next <return> starts
        // a fresh result.
        detail = null;
     }
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
 		nodeName=localName;
 		readData.delete(0,readData.length());
		 if(localName.equals(RETURN))
		//如果读取<return>节点开始解析
		{
			result=new HomeWorkDetailBean();
		}
		else if(localName.equals(nodeArr[4]))
		//如果读取<HomeWorkList>节点开始解析
		{
			result.homeWorkList=new LinkedList<NotifyBean>();
		}
		//如果读取<Detail>节点开始解析
		else if(localName.equals(nodeArr[5]))
		{	
			detail=new NotifyBean();
		}
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Only details with non-empty trimmed content reach the list, e.g. content "  " trims to
		// "" and that homework entry is dropped.
		if(localName.equals(nodeArr[5]))
			//如果读取<Detail>节点结束
		{
			if(detail.content!=null&&detail.content.length()>0)
			{
				result.homeWorkList.add(detail);
			}	
		}
		//作业内容
		else if(localName.equals(nodeArr[7]))
		{
			// Read at the close tag because by then readData holds every chunk of the text;
			// trimming removes the surrounding whitespace.
			detail.content=readData.toString().trim();
		}
		
		readData.delete(0,readData.length());
		nodeName=null;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		//nodeName不为空才进行解析
		if (nodeName==null || length<=0)
		{
			return;
		}
		//append追加数据
		readData.append(new String(ch,start,length));
		if (nodeName.equals(nodeArr[0]))
		{
			// Code, Count, Status and Fid go through Integer.valueOf, so non-numeric text throws
			// NumberFormatException out of the parse.
			result.code=Integer.valueOf(readData.toString());
		}
		else if (nodeName.equals(nodeArr[1]))
		{
			result.msg=readData.toString();
		}
		else if (nodeName.equals(nodeArr[3]))
		{
			result.count=Integer.valueOf(readData.toString());
		}
		else if (nodeName.equals(nodeArr[6]))
		{
			detail.fromUser=readData.toString();
		}
		//发布时间
		else if (nodeName.equals(nodeArr[8]))
		{
			detail.sendTime=readData.toString();
		}
		//作业状态
		else if (nodeName.equals(nodeArr[9]))
		{
			detail.status=Integer.valueOf(readData.toString());
		}
		//作业fid
		else if (nodeName.equals(nodeArr[10]))
		{
			detail.fid=Integer.valueOf(readData.toString());
		}
	}
}
