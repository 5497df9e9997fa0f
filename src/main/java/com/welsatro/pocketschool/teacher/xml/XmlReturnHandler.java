/*
 * Shared SAX handler that reads only Code and ErrorMsg of a reply into an XmlReturnBean held in
 * result. Opening "return" creates the bean. Each start or end tag empties the text buffer.
 * Element text is accumulated and copied into code or msg. Closing a tag clears the current name,
 * so whitespace between elements is skipped. endDocument drops the node table and buffer, leaving
 * the instance usable for one parse.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.XmlReturnBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 说明：SAX解析：公用Handler，只获取Code和Msg
 */
public class XmlReturnHandler extends DefaultHandler {
    //公用实体bean
    public XmlReturnBean result = null;

    //标记节点名称
    private String nodeName = null;
    /**
     * Kept apart from nodeArr, so the two-entry table indexes only the value elements, Code at 0
     * and ErrorMsg at 1.
     */
    private final String RETURN = "return";
    private String nodeArr[] = {"Code", "ErrorMsg"};
    StringBuffer readData = new StringBuffer();

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        if (MyApplication.isDebug) {
            Log.e("XmlReturnHandler解析", "**********解析开始******************");
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        nodeName = localName;
        readData.delete(0, readData.length());
        if (localName.equals(RETURN)) {
            result = new XmlReturnBean();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        readData.delete(0, readData.length());
        nodeName = null;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // Text outside any element, or seen before "return" opens, fails this check and is
        // discarded.
        if (nodeName != null && result != null) {
            readData.append(new String(ch, start, length));
            //code
            if (nodeName.equals(nodeArr[0])) {
                // Parsed from the buffer so far on each chunk; text that is not an integer throws
                // NumberFormatException.
                result.code = Integer.valueOf(readData.toString());
            } else if (nodeName.equals(nodeArr[1])) {//msg
                result.msg = readData.toString();
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        if (MyApplication.isDebug) {
            Log.e("XmlReturnHandler解析", "**********解析结束 ******************");
        }
        nodeArr = null;
        nodeName = null;

        if (null != readData) {
            readData.delete(0, readData.length());
            readData = null;
        }

    }
}
