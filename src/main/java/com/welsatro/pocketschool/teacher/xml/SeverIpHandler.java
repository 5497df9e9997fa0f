/*
 * Parses a server-address reply with SAX into a SeverIPBean held in severIp. startElement records
 * the current element name and empties the text buffer, and opening "return" creates a fresh bean.
 * characters appends text and copies the buffer into the bean field for that element. endElement
 * clears the name, so whitespace between elements is skipped. endDocument releases the name table
 * and buffer, so an instance serves only one parse.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.SeverIPBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 说明：Sax解析:服务器信息Bean
 */
public class SeverIpHandler extends DefaultHandler {
    //解析XML节点
    private String nodeArr[] = {"return", "Code", "ErrorMsg", "IPAddr", "Port"};
    private String nodeName = null;//标记节点名称

    /**
     * Stays null until a "return" element opens, and a second "return" replaces the bean, dropping
     * values read before it.
     */
    public SeverIPBean severIp = null;
    /**
     * Gathers the current element's text, since a parser may split one element's text over several
     * characters calls.
     */
    StringBuffer readData = new StringBuffer();

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        if (MyApplication.isDebug) {
            Log.e("SeverIpHandler解析", "**********解析开始******************");
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        if (MyApplication.isDebug) {
            Log.e("SeverIpHandler解析", "**********解析结束 ******************");
        }
        nodeArr = null;
        nodeName = null;

        if (null != readData) {
            readData.delete(0, readData.length());
            readData = null;
        }

    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        nodeName = localName;
        // Clearing here keeps text of the parent, such as whitespace right after the return tag,
        // out of the child's value.
        readData.delete(0, readData.length());
        if (nodeName.equals(nodeArr[0])) {
            severIp = new SeverIPBean();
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
        // 节点之间的空白字符没有当前节点
        if (nodeName == null || severIp == null) {
            return;
        }
        // The field is rewritten from the whole buffer on each call, so port text "8080" delivered
        // as "80" then "80" reads "80" first and "8080" after the second call.
        readData.append(new String(ch, start, length));
        if (nodeName.equals(nodeArr[1])) {//Code
            // Integer.valueOf throws NumberFormatException on non-numeric text such as "abc",
            // which ends the parse.
            severIp.code = Integer.valueOf(readData.toString());
        } else if (nodeName.equals(nodeArr[2])) {//ErrorMsg
            severIp.msg = readData.toString();
        } else if (nodeName.equals(nodeArr[3])) {//IPAddr
            severIp.ip = readData.toString();
        } else if (nodeName.equals(nodeArr[4])) {//Port
            severIp.port = readData.toString();
        }
    }
}
