/*
 * SAX handler that turns each item element into a TimeBean. It fills pid and time from the text of
 * their child elements and appends the finished bean to the given TimeListBean's list at the
 * item's end tag. Text collects in readData between tags and is cleared at every end tag.
 */
package com.welsatro.pocketschool.teacher.xml;

import com.welsatro.pocketschool.teacher.bean.TimeBean;
import com.welsatro.pocketschool.teacher.bean.TimeListBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 说明：Sax解析:定时拉取的类型和间隔(秒)，每个item一条
 */
public class GetTimeHandler extends DefaultHandler {
	private String nodeArr[] = {"item", "pid", "time"};
	private String nodeName = null;
	private TimeListBean timeListBean;
	private TimeBean item = null;
	StringBuffer readData = new StringBuffer();

	public GetTimeHandler(TimeListBean timeListBean) {
		this.timeListBean = timeListBean;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Matching uses localName, which SAX fills in only when the parser reports namespaces.
		nodeName = localName;
		if (nodeName.equals(nodeArr[0])) {
			item = new TimeBean();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Text of pid or time outside an item is ignored, because item is null there.
		if (item != null) {
			if (localName.equals(nodeArr[0])) {
				timeListBean.getList().add(item);
				item = null;
			} else if (localName.equals(nodeArr[1])) {
				// Integer.valueOf throws NumberFormatException on empty or non-numeric text, which
				// ends the parse.
				item.setPid(Integer.valueOf(readData.toString().trim()));
			} else if (localName.equals(nodeArr[2])) {
				item.setTime(Integer.valueOf(readData.toString().trim()));
			}
		}
		// Cleared after every end tag, so text between elements does not carry into the next
		// value.
		readData.delete(0, readData.length());
		nodeName = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		if (nodeName != null) {
			readData.append(ch, start, length);
		}
	}
}
