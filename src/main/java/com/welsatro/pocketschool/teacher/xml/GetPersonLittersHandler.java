/*
 * Builds a ClassContactorsBean of contacts, each with their own letters, from a SAX stream. The
 * nesting is <return>, then <ClassNotifyList> holding one <Item> per contact, and inside each Item
 * a <LetterList> of <Letter> entries. startElement creates the object for each level, and
 * characters writes contact fields into letter and letter fields into notify. endElement appends a
 * finished letter to the current contact and a finished contact to the result. Letter content is
 * captured trimmed at </Content>, and letters whose content is empty are not kept.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.ClassContactorsBean;
import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @Description: 个人信件列表数据解析类
 * 
 */
public class GetPersonLittersHandler extends DefaultHandler{
	/**
	 * Indexes 3 to 7, 15 and 16 fill the current contact, and 10, 11, 13 and 14 fill the current
	 * letter. Index 12 is Content, which is read only in endElement.
	 */
	private String nodeArr[]={"Code","ErrorMsg","ClassNotifyList","Account","CustomerName","RoleName","CourseName","Count","LetterList","Letter","Id","Title","Content","FromUser","SendDateTime","IsOnline","SenderPhone"};
	private String RETURN="return";
	private String ITEM="Item";
	private String nodeName=null;
	StringBuffer readData=new StringBuffer();//存储节点中获取的数据
	/**
	 * Finished contacts go to personLetter.letterList, which exists only after <ClassNotifyList>
	 * opens.
	 */
	public ClassContactorsBean personLetter;//存储通知信息
	ContactorBean letter;//存储联系人及其信件数据
	NotifyBean  notify;//存储信件详细信息数据
	
	 @Override
     public void startDocument() throws SAXException {
        super.startDocument();
      if (MyApplication.isDebug) {
		Log.e("GetPersonLittersHandler解析", "**********解析开始******************");
	}
     }
	 @Override
     public void endDocument() throws SAXException {
        super.endDocument();
       if (MyApplication.isDebug) {
		Log.e("GetPersonLittersHandler解析", "**********解析结束 ******************");
		}
    	// Each instance serves a single parse: with readData null, a later startElement would
    	// throw.
    	RETURN=null;
    	ITEM=null;
    	nodeArr=null;
     	letter=null;
     	notify=null;
    	readData=null;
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
			personLetter=new ClassContactorsBean();;
		}
		else if(localName.equals(nodeArr[2]))
		//如果读取<ClassNotifyList>节点开始解析
		{
			personLetter.letterList=new LinkedList<ContactorBean>();
		}
		//如果读取<Item>节点开始解析
		else if(localName.equals(ITEM))
		{	
			letter=new ContactorBean();
		}
		//如果读取<LetterList>节点开始解析
		else if(localName.equals(nodeArr[8]))
		{	
			// Each contact gets its own letter list here, so letters from different Items never
			// share a list.
			letter.listterList=new LinkedList<NotifyBean>();
		}else if(localName.equals(nodeArr[9]))
		{	
			notify=new NotifyBean();
			
		}
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if(localName.equals(ITEM))
			//如果读取<Item>节点结束
		{
			// Contacts are added in document order, after all their letters have been collected.
			personLetter.letterList.add(letter);
		}
		//如果读取<Letter>节点结束
		else if(localName.equals(nodeArr[9]))
		{
			// A letter is kept only if it has non-empty trimmed content, and it goes to the
			// contact from the enclosing <Item>.
			if(notify!=null&&notify.content!=null&&notify.content.length()>0)
				letter.listterList.add(notify);
		}
		else if(localName.equals(nodeArr[12]))
		{
			// Read at the close tag so every text chunk of the body is included before trimming.
			notify.content=readData.toString().trim();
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
			personLetter.code=Integer.valueOf(readData.toString());
		}
		else if (nodeName.equals(nodeArr[1]))
		{
			personLetter.msg=readData.toString();
		}
		else if (nodeName.equals(nodeArr[3]))
		{
			letter.account=readData.toString();			
		}
		else if (nodeName.equals(nodeArr[4]))
		{
			letter.senderName=readData.toString();			
		}
		else if (nodeName.equals(nodeArr[5]))
		{
			letter.roleName=readData.toString();			
		}
		else if (nodeName.equals(nodeArr[6]))
		{
			letter.courseName=readData.toString();
		}else if (nodeName.equals(nodeArr[7]))
		{
			// Count, Id and IsOnline use Integer.valueOf, which throws NumberFormatException on
			// non-numeric text and stops the parse.
			letter.count=Integer.valueOf(readData.toString());
		}
		else if (nodeName.equals(nodeArr[10]))
		{
			notify.fid=Integer.valueOf(readData.toString());
		}
		else if (nodeName.equals(nodeArr[11]))
		{
			notify.title=readData.toString();
		}
		else if (nodeName.equals(nodeArr[13]))
		{
			notify.fromUser=readData.toString();
		}
		else if (nodeName.equals(nodeArr[14]))
		{
			notify.sendTime=readData.toString();
		}
		else if (nodeName.equals(nodeArr[15]))
		{
			letter.isOnLine=Integer.valueOf(readData.toString());
		}
		else if (nodeName.equals(nodeArr[16]))
		{
			letter.senderPhone=readData.toString();
		}
		
	}
}
