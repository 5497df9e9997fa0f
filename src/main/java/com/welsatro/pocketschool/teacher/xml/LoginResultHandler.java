/*
 * Builds a LoginResultBean from the SAX response to a login request. <return> creates the result,
 * and <CustomerInfo> opens a CustomInfoBean. characters copies each leaf tag's text into either
 * the result or the user info, and at </CustomerInfo> the user info is attached to the result as
 * its user. UpdateCode, UpdateMsg and UpdateUrl go straight onto the result rather than the user
 * info. Text arriving before <return> is dropped because characters requires a result to exist.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.CustomInfoBean;
import com.welsatro.pocketschool.teacher.bean.LoginResultBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @Description: 登录的数据解析类
 * 
 */

public class LoginResultHandler extends DefaultHandler{
	/**
	 * The callbacks use these tag names by position, so index 2 must stay CustomerInfo and the
	 * other indexes map onto the fields set in characters.
	 */
	private String LoginResltDetail[]={"Code","ErrorMsg","CustomerInfo","Name","Role","Address","Sex","Phone","SchoolName","SchoolAddress","SessionId","Phone","GradeName","ClassName","ClassId","UpdateCode","UpdateMsg","UpdateUrl","Account","HeaderTeacherName","Depart","Audit"};
	private final String RETURN="return";
	private String nodeName=null;
	StringBuffer readData=new StringBuffer();//存储节点中获取的数据
	public LoginResultBean login_result=null;//存储登录成功的信息
	/**
	 * The user info being filled; characters writes into it from the opening of <CustomerInfo>
	 * until endElement hands it to login_result.
	 */
	CustomInfoBean tmpCustomInfo;
	
     @Override
     public void startDocument() throws SAXException {
          if (MyApplication.isDebug) {
			Log.e("LoginResultHandler解析", "**********解析开始******************");
		}
     }
     //解析每个元素的起始标记
     //localName 不带命名空间前缀的元素名，qName带命名空间前缀的元素名，例如 y:Book qName="y:Book" localName="Book"
     @Override
     public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
             nodeName=localName;//元素名称
             // Clearing at each start tag keeps text read inside a parent from being prepended to
             // the first child's value.
             readData.delete(0,readData.length());
             if (localName.equals(RETURN))//解析到<return>时创建结果对象
             {
             	login_result=new LoginResultBean();
             }else if (localName.equals(LoginResltDetail[2])){
            	 tmpCustomInfo=new CustomInfoBean();
             }
     }
    //读取字符串
 	@Override
     public void characters(char[] ch, int start, int length)
                     throws SAXException {
 		// Text is ignored outside an element, where nodeName is null, and before <return>, where
 		// no result exists yet.
 		if (nodeName==null || login_result==null)
 		{
 			return;
 		}
 		// Several calls for one text node accumulate here, so each branch below re-assigns its
 		// field with the longer text and the last call leaves the whole value, e.g. "ab" then
 		// "abcd".
 		readData.append(new String(ch,start,length));//存储读取到的字符串
 		if (nodeName.equals(LoginResltDetail[0]))
 		{
 			login_result.code=Integer.valueOf(readData.toString());
 		} else if (nodeName.equals(LoginResltDetail[1]))
 		{
 			login_result.msg=readData.toString();
 		} else if (nodeName.equals(LoginResltDetail[3]))
 		{
 			tmpCustomInfo.name=readData.toString();
 		} else if (nodeName.equals(LoginResltDetail[4]))
 		{
 			// Code, Role, ClassId, UpdateCode and Audit go through Integer.valueOf, which throws
 			// NumberFormatException on empty or non-numeric text.
 			tmpCustomInfo.roleType=Integer.valueOf(readData.toString());
 		} else if (nodeName.equals(LoginResltDetail[5]))
 		{
 			tmpCustomInfo.address=readData.toString();
 		} else if (nodeName.equals(LoginResltDetail[6]))
 		{
 			// Sex is kept as raw text, not parsed to a number.
 			tmpCustomInfo.sex=readData.toString();
 		} else if (nodeName.equals(LoginResltDetail[7]))
 		{
 			tmpCustomInfo.phoneNumber=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[8]))
 		{
 			tmpCustomInfo.schoolName=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[9]))
 		{
 			tmpCustomInfo.schoolAddress=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[10]))
 		{
 			tmpCustomInfo.sessionId=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[11]))
 		{
 			tmpCustomInfo.phoneNumber=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[12]))
 		{
 			tmpCustomInfo.gradeName=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[13]))
 		{
 			tmpCustomInfo.className=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[14]))
 		{
 			tmpCustomInfo.classId=Integer.valueOf(readData.toString());
 		}else if (nodeName.equals(LoginResltDetail[15]))
 		{
 			login_result.updateCode=Integer.valueOf(readData.toString());
 		}else if (nodeName.equals(LoginResltDetail[16]))
 		{
 			login_result.updateMsg=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[17]))
 		{
 			login_result.updateUrl=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[18]))
 		{
 			tmpCustomInfo.account=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[19]))
 		{
 			tmpCustomInfo.headerTeacherName=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[20]))
 		{
 			tmpCustomInfo.depart=readData.toString();
 		}else if (nodeName.equals(LoginResltDetail[21]))
 		{
 			tmpCustomInfo.isAuditing=Integer.valueOf(readData.toString());
 		}
 		
     }
 	//解析每个元素的结束标记
 	 @Override
     public void endElement(final String uri, final String localName, final String qName)
                     throws SAXException {
 		// The link is made at the close tag, so login_result.user is assigned only once
 		// </CustomerInfo> arrives.
 		if (localName.equals(LoginResltDetail[2]))
 		{
 			login_result.user=tmpCustomInfo;
 		}
 		//清空字符
 	    readData.delete(0, readData.length());
 	    nodeName=null;
     }
	
 	 @Override
     public void endDocument() throws SAXException {
             super.endDocument();
           if (MyApplication.isDebug) {
			Log.e("LoginResultHandler解析", "**********解析结束******************");
		}
           	// Each instance serves a single login parse: with readData null, a later startElement
           	// would throw.
           	LoginResltDetail=null;
        	nodeName=null;
        	readData=null;
        	tmpCustomInfo=null;
     }
}
