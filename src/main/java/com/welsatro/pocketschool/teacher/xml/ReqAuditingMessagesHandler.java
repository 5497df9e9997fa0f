/*
 * Builds an AuditingInfosBean from an auditing-information XML reply through SAX callbacks.
 * startElement creates the result at return, its list at AuditInfoList and a fresh NotifyBean at
 * each Item. characters fills fields of the result or of the current item from the open element's
 * text, and endElement stores the notice and appends the item. Because the item and the result are
 * shared between callbacks, return must open before Code and AuditInfoList before the first Item
 * closes.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.AuditingInfosBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReqAuditingMessagesHandler extends DefaultHandler {
	/**
	 * Compared by index, 0, 3, 4 and 8 in the element callbacks and the others in characters, so
	 * the order here decides which element fills which field.
	 */
	private String[] nodeArr = { "return", "Code", "ErrorMsg", "AuditInfoList", 
			"Item", "Messageid", "FfromUser", "DateTime",  				
			"Fnotice" ,"Ftitle", "FfromUserFtel" };
	/**
	 * Read by the caller once parsing ends; null if no return element was seen.
	 */
	public AuditingInfosBean result = null;
	private String nodeName = null;
	StringBuffer readData = new StringBuffer();
	NotifyBean item = null;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		if(MyApplication.isDebug)
			Log.e("ReqAuditingMessagesHandler\u89e3\u6790", "**********\u89e3\u6790\u5f00\u59cb******************");
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		if(MyApplication.isDebug)
			Log.e("ReqAuditingMessagesHandler\u89e3\u6790", "**********\u89e3\u6790\u7ed3\u675f ******************");
		nodeArr = null;
		nodeName = null;
		// Cleared and dropped, so this instance cannot parse a further document; result is left
		// for the caller.
		if (readData != null) {
			readData.delete(0, readData.length());
			readData = null;
		}
		item = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		nodeName = localName;
		readData.delete(0, readData.length());
		if (nodeName.equals(nodeArr[0])) { // return
			result = new AuditingInfosBean();
		}else if(nodeName.equals(nodeArr[3])){//AuditInfoList
			result.auditingInfoLists = new LinkedList<NotifyBean>();
		}else if(nodeName.equals(nodeArr[4])){//Item 
			item = new NotifyBean();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		if(localName.equals(nodeArr[4])){//Item
			// only items that carry a notice are kept
			if(item.content != null){
				// Kept items are marked with fisaudit 1, so the list holds only such items and can
				// be shorter than the number of Item elements.
				item.fisaudit = 1;
				result.auditingInfoLists.add(item);
			}
		}else if(localName.equals(nodeArr[8])){//Fnotice
			// Fnotice text builds up in readData like any other value and is copied once at its
			// end tag, when all chunks are in.
			item.content = readData.toString();
		}
		readData.delete(0, readData.length());
		nodeName = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		// nodeName is null outside an element, so the whitespace of an indented reply there is
		// skipped.
		if (nodeName == null) {
			return;
		}
		// Each chunk is appended and the field is rewritten from the full buffer, so a value split
		// across calls ends up whole; Code or Messageid text that is not a whole number throws
		// NumberFormatException.
		readData.append(new String(ch, start, length));
		if (nodeName.equals(nodeArr[1])) { // Code
			result.code = Integer.valueOf(readData.toString());
		}else if(nodeName.equals(nodeArr[2])){
			result.msg = readData.toString();
		}else if(nodeName.equals(nodeArr[5])){//Messageid
			item.fid = Integer.valueOf(readData.toString());
		}else if(nodeName.equals(nodeArr[6])){//FfromUser
			item.fromUser = readData.toString();
		}else if(nodeName.equals(nodeArr[7])){//DateTime
			item.sendTime = readData.toString();
		}else if(nodeName.equals(nodeArr[9])){//Ftitle
			item.title = readData.toString();
		}else if(nodeName.equals(nodeArr[10])){
			item.sendPhone = readData.toString();
		}
	}
}
