/*
 * Builds a PersonLettersBean from a recent-contacts XML reply as a SAX parser pushes events into
 * it. startElement creates the object for the element just opened. characters writes the element's
 * accumulated text into a field of the result, the current contact or the current message, chosen
 * by nodeName. endElement appends finished contacts and messages to their lists. The three
 * callbacks share nodeName, readData, letter and notify, so return must open before any field and
 * ItemList before the first Item closes, or the writes hit null; one instance parses one document,
 * since endDocument clears its state.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.bean.PersonLettersBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RecentlyContactHandler extends DefaultHandler{
	/**
	 * The tests use fixed indexes into this array (2, 11 and 13 in the element callbacks, the rest
	 * in characters), so reordering or inserting names changes which field each element fills.
	 */
	private String[] nodeArr = {
			"Code","ErrorMsg","ItemList","Count", // 0-3
			"Name", "Account", "Phone", "RoleName", // 4-7
			"CourseName", "IsOnline","Word","NewMsg", // 8-11
			"Fid","Content", "MsgTime","MsgTotalCount", //12-15
			"ItemCount", "Sex" // 16-17
	};
	private String RETURN = "return";
	private String ITEM = "Item";
	private String nodeName = null;
	/**
	 * Read by the caller after parsing; stays null if the reply has no return element.
	 */
	public PersonLettersBean result;
	ContactorBean letter;
	NotifyBean notify;
	/**
	 * Holds the text of the element now open; it is cleared at every start and end tag.
	 */
	StringBuffer readData = new StringBuffer();

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		if(MyApplication.isDebug)
			Log.e("RecentlyContactHandler\u89e3\u6790", "**********\u89e3\u6790\u5f00\u59cb******************");
	}
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		if(MyApplication.isDebug)
			Log.e("RecentlyContactHandler\u89e3\u6790", "**********\u89e3\u6790\u7ed3\u675f ******************");
		// readData, nodeArr and the tag names become null here, so a second parse with the same
		// instance fails at its first start tag; result is kept so the caller can still read it
		// once parse returns.
		nodeName = null;
		ITEM = RETURN = null;
		notify = null;
		nodeArr = null;
		letter = null;
		readData.delete(0, readData.length());
		readData = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		nodeName = localName;
		// Clearing at each start keeps the text of an earlier element out of the new element's
		// value.
		readData.delete(0, readData.length());
		if (localName.equals(RETURN)) {
			result = new PersonLettersBean();
		}else if(localName.equals(ITEM)){
			// Count to Word, Sex and NewMsg all write into letter, so they are only valid
			// inside an Item.
			letter = new ContactorBean();
		}else if(localName.equals(nodeArr[11])){// NewMsg
			// A new list is attached to the current contact each time NewMsg opens, together with
			// the message object that its child elements fill.
			letter.listterList = new LinkedList<NotifyBean>();
			notify = new NotifyBean();
		}else if(localName.equals(nodeArr[2])){// ItemList
			result.letterList = new LinkedList<ContactorBean>();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if(localName.equals(ITEM)){
			// The contact goes into the list created at ItemList; an Item before any ItemList
			// finds that list null.
			result.letterList.add(letter);
		}else if(localName.equals(nodeArr[11])){// NewMsg
			letter.listterList.add(notify);
		}else if(localName.equals(nodeArr[13])){// Content
			// Content is copied at its end tag from the whole buffer, after every chunk the parser
			// delivered has been appended.
			notify.content = readData.toString();
		}
		nodeName = null;
		readData.delete(0, readData.length());
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// nodeName is null between an end tag and the next start tag, so the whitespace of an
		// indented reply there is skipped.
		if (nodeName != null && length > 0) {
			// One value may arrive in several chunks, and the field is rewritten from the whole
			// buffer after each one: Count text "12" delivered as "1" then "2" sets 1, then 12.
			// Integer.valueOf throws NumberFormatException on text that is not a whole number,
			// which ends the parse.
			readData.append(new String(ch, start, length));
			if (nodeName.equals(nodeArr[0])) { // Code
				result.code = Integer.valueOf(readData.toString());
			} else if (nodeName.equals(nodeArr[1])) { // ErrorMsg
				result.msg = readData.toString();
			} else if (nodeName.equals(nodeArr[3])) { // Count
				letter.count = Integer.valueOf(readData.toString());
			}else if (nodeName.equals(nodeArr[4])) { // Name
				letter.senderName = readData.toString();
			}else if (nodeName.equals(nodeArr[5])) { // Account
				letter.account = readData.toString();
			}else if (nodeName.equals(nodeArr[6])) { // Phone
				letter.senderPhone = readData.toString();
			}else if (nodeName.equals(nodeArr[7])) { // RoleName
				letter.roleName = readData.toString();
			}else if (nodeName.equals(nodeArr[8])) { // CourseName
				letter.courseName = readData.toString();
			}else if(nodeName.equals(nodeArr[9])){// IsOnline
				letter.isOnLine = Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[10])){// Word
				letter.pinyin = readData.toString();
			}else if(nodeName.equals(nodeArr[12])){// Fid
				notify.fid = Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[14])){// MsgTime
				notify.sendTime = readData.toString();
			}else if(nodeName.equals(nodeArr[15])){// MsgTotalCount
				result.msgTotalCount = Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[16])){// ItemCount
				result.totalCount = Integer.valueOf(readData.toString());
			}else if(nodeName.equals(nodeArr[17])){// Sex
				letter.sex = Integer.valueOf(readData.toString());
			}
		}
	}
}
