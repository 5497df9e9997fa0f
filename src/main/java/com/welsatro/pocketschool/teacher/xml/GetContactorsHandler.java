/*
 * Builds an AllContactorsBean from a SAX stream of class contact lists. startElement creates
 * container objects as their tags open: the result at <return>, the class list at <ClassInfoList>,
 * one ClassContactorsBean per <ItemList> and one ContactorBean per <Item>. characters writes leaf
 * text into whichever object is current. endElement links finished objects to their parents: each
 * contact joins its class at </Item>, and each class joins the result at </ItemList>. The fields
 * classList and contor are the shared cursors between these callbacks, so the tags must nest in
 * that order.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.AllContactorsBean;
import com.welsatro.pocketschool.teacher.bean.ClassContactorsBean;
import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @Description: 各班级联系人列表数据解析类
 * 
 */
public class GetContactorsHandler extends DefaultHandler{
	/**
	 * Tag names are looked up by index in the callbacks below: 2 is ClassInfoList, 3 ItemList, 4
	 * ClassName and 12 ClassId, and the rest are contact fields. Reordering the array changes
	 * which field each tag fills.
	 */
	private String nodeArr[]={"Code","ErrorMsg","ClassInfoList","ItemList","ClassName","Name","Account","Phone","RoleName","CourseName","IsOnline","Word","ClassId","Sex"};
	private String RETURN="return";
	private String ITEM="Item";
	/**
	 * Name of the element whose text is being read. It is null between elements, so characters
	 * ignores whitespace that follows a closing tag.
	 */
	private String nodeName=null;
	StringBuffer readData=new StringBuffer();//存储节点中获取的数据
	public AllContactorsBean allContactors;//存储班级列表班级联系人信息
	ClassContactorsBean classList;//存储班级信息
	ContactorBean contor;//存储联系人信息
	
	 @Override
     public void startDocument() throws SAXException {
             super.startDocument();
          if (MyApplication.isDebug) {
			Log.e("GetContactorsHandler解析", "**********解析开始******************");
		}
     }
	 @Override
     public void endDocument() throws SAXException {
             super.endDocument();
           if (MyApplication.isDebug) {
			Log.e("GetContactorsHandler解析", "**********解析结束 ******************");
		}
     	// Each instance serves a single parse: once these fields are nulled, a later startElement
     	// or characters call would dereference null.
     	RETURN=null;
     	ITEM=null;
    	nodeArr=null;
 		if (readData!=null)
 		{
 			readData.delete(0, readData.length());
 			readData=null;
 		}
     }
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
 		// Tags are matched on localName, not qName, so the parser has to report local names.
 		// <return> must open before any other tag, since all that is read ends up in allContactors.
 		nodeName=localName;
 		readData.delete(0,readData.length());
		 if(localName.equals(RETURN))
		//如果读取<return>节点开始解析
		{
			allContactors=new AllContactorsBean();
		}
		else if(localName.equals(nodeArr[2]))
			//如果读取<ClassInfoList>节点开始解析
		{
			allContactors.classContactorList=new LinkedList<ClassContactorsBean>();
		}
		//如果读取<ItemList>节点开始解析
		else if(localName.equals(nodeArr[3]))
		{
			classList=new ClassContactorsBean();
			classList.letterList=new LinkedList<ContactorBean>();
		}else if(localName.equals(ITEM))
			//如果读取<Item>节点开始解析
		{
			contor=new ContactorBean();
		}
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if(localName.equals(ITEM))
			//如果读取<Item>节点结束
		{
			// The contact joins the class opened by the most recent <ItemList>, so contacts keep
			// their document order within each class.
			classList.letterList.add(contor);
		}
		else if(localName.equals(nodeArr[3]))
			//如果读取<ItemList>节点结束
		{
			// classContactorList exists only if <ClassInfoList> opened earlier in this document.
			allContactors.classContactorList.add(classList);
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
			// Integer.valueOf throws NumberFormatException on empty or non-numeric text, and that
			// exception propagates out of the parse call.
			allContactors.code=Integer.valueOf(readData.toString());
		} 
		else if (nodeName.equals(nodeArr[1]))
		{
			allContactors.msg=readData.toString();
		}
		else if (nodeName.equals(nodeArr[4]))
		{
			classList.className=readData.toString();
			Log.d("wwq", "----fffffff------"+classList.className);

		}
		else if (nodeName.equals(nodeArr[5]))
		{
			contor.senderName=readData.toString();
		}
		else if (nodeName.equals(nodeArr[6]))
		{
			contor.account=readData.toString();
		}
		else if (nodeName.equals(nodeArr[7]))
		{
			contor.senderPhone=readData.toString();
		} else if (nodeName.equals(nodeArr[8]))
		{
			contor.roleName=readData.toString();
		} else if (nodeName.equals(nodeArr[9]))
		{
			contor.courseName=readData.toString();
		} else if (nodeName.equals(nodeArr[10]))
		{
			contor.isOnLine=Integer.valueOf(readData.toString());
		} else if (nodeName.equals(nodeArr[11]))
		{
			contor.pinyin=readData.toString();
		} else if (nodeName.equals(nodeArr[12]))
		{
			classList.classNum=readData.toString();
		} else if (nodeName.equals(nodeArr[13]))
		{
			contor.sex=Integer.valueOf(readData.toString());
		}
	}
}
