/*
 * Builds a PersonDetailLettersBean holding one person's letters from a SAX stream. <return>
 * creates the result, <MyLetter> attaches a NotifyListBean, <MyLetterList> gives that bean an
 * empty list, and each <Letter> opens a NotifyBean. characters fills scalar fields as text
 * arrives, while the letter body is captured trimmed at </Content>. At </Letter> the letter is
 * kept only if that body is non-empty, and kept letters are pushed to the front of the list, so
 * the list ends up in reverse document order.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.bean.NotifyListBean;
import com.welsatro.pocketschool.teacher.bean.PersonDetailLettersBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @Description: 个人信件详细信息数据解析类
 * 
 */
public class GetPersonDetailLettersHandler extends DefaultHandler{
	/**
	 * Indexes used by the callbacks include 2 MyLetter, 4 MyLetterList, 5 Letter and 8 Content.
	 * Tags 2 and 4 must open before 5 so the list exists when a letter is added.
	 */
	private String nodeArr[]={"Code","ErrorMsg","MyLetter","Count","MyLetterList","Letter","Id","Title","Content","FromUser","SendDateTime","Status","IsSender"};
	private String RETURN="return";
	private String nodeName=null;
	StringBuffer readData=new StringBuffer();//存储节点中获取的数据
	public PersonDetailLettersBean reuslt;
	NotifyBean notify;
	
	 @Override
     public void startDocument() throws SAXException {
        super.startDocument();
      if (MyApplication.isDebug) {
		Log.e("GetPersonDetailLettersHandler解析", "**********解析开始******************");
	}
     }
	 @Override
     public void endDocument() throws SAXException {
        super.endDocument();
       if (MyApplication.isDebug) {
		Log.e("GetPersonDetailLettersHandler解析", "**********解析结束 ******************");
		}
    	// Each instance serves a single parse: with readData null, a later startElement would
    	// throw.
    	RETURN=null;
    	nodeArr=null;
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
			reuslt=new PersonDetailLettersBean();
		}
		else if(localName.equals(nodeArr[2]))
		//如果读取<MyLetter>节点开始解析
		{
			reuslt.myLetter=new NotifyListBean();
		}
		//如果读取<MyLetterList>节点开始解析
		else if(localName.equals(nodeArr[4]))
		{	
			reuslt.myLetter.infoList=new LinkedList<NotifyBean>();

		}else if(localName.equals(nodeArr[5]))
		{	
			notify=new NotifyBean();

		}
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if(localName.equals(nodeArr[5]))
			//如果读取<Letter>节点结束
		{
			if(notify!=null&&notify.content!=null&&notify.content.length()>0)
			{
				if (MyApplication.isDebug) {
					Log.e("GetPersonDetailLettersHandler", "notify.content="+notify.content);
				}
				
				 // addFirst reverses order: letters A then B in the document give the list [B, A].
				 reuslt.myLetter.infoList.addFirst(notify);
			}	
		}
		//信件内容
		else if(localName.equals(nodeArr[8]))
		{
			// Taken at the close tag so all text chunks are included. A whitespace-only body trims
			// to "", and the letter is then skipped at </Letter>.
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
			reuslt.code=Integer.valueOf(readData.toString());
		}
		else if (nodeName.equals(nodeArr[1]))
		{
			reuslt.msg=readData.toString();
		}
		else if (nodeName.equals(nodeArr[3]))
		{
			// Count is stored on myLetter, so <MyLetter> must have opened before <Count>.
			reuslt.myLetter.count=Integer.valueOf(readData.toString());
		}
		//信件ID
		else if (nodeName.equals(nodeArr[6]))
		{
			notify.fid=Integer.valueOf(readData.toString());			
		}
		//信件标题
		else if (nodeName.equals(nodeArr[7]))
		{
			notify.title=readData.toString();			
		}
		//发布人
		else if (nodeName.equals(nodeArr[9]))
		{
			notify.fromUser=readData.toString();
		}
		else if (nodeName.equals(nodeArr[10]))
		{
			notify.sendTime=readData.toString();
		}
		//是否已读状态
		else if (nodeName.equals(nodeArr[11]))
		{
			notify.status=Integer.valueOf(readData.toString());
		}
		//是否自己发的信息
		else if (nodeName.equals(nodeArr[12]))
		{
			notify.isSemder=Integer.valueOf(readData.toString());
		}
		
	}
}
