/*
 * Parses a verification-code reply with SAX into a VerificationCodeBean held in result.
 * startElement notes the element name, clears the text buffer and starts a new bean when "return"
 * opens. characters accumulates text and writes the buffered value into the matching bean field.
 * endElement resets the name so text between elements is ignored. endDocument nulls the buffer and
 * node table, so an instance handles a single document.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.VerificationCodeBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 说明：Sax解析:获取验证码Bean
 */
public class VerificationCodeHandler extends DefaultHandler {
    //解析XML节点
    private String nodeArr[] = {"return", "Code", "ErrorMsg", "VerificationCode"};
    private String nodeName = null;//标记节点名称

    /**
     * Null until "return" opens; text before that is dropped by the check in characters.
     */
    public VerificationCodeBean result = null;
    StringBuffer readData = new StringBuffer();

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        if (MyApplication.isDebug) {
            Log.e("VerificationCodeHandler解析", "**********解析开始******************");
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        if (MyApplication.isDebug) {
            Log.e("VerificationCodeHandler解析", "**********解析结束 ******************");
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
        // Resetting per element means each field receives only its own element's text, not
        // leftovers from the parent or a sibling.
        readData.delete(0, readData.length());
        if (nodeName.equals(nodeArr[0])) {
            result = new VerificationCodeBean();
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
        if (nodeName == null || result == null) {
            return;
        }
        // Assignments below rerun with the full buffer on every call, so Code text "10" arriving
        // as "1" and "0" sets code to 1, then 10.
        readData.append(new String(ch, start, length));
        if (nodeName.equals(nodeArr[1])) {//Code
            // Non-numeric Code text makes Integer.valueOf throw NumberFormatException out of the
            // parse.
            result.code = Integer.valueOf(readData.toString());
        } else if (nodeName.equals(nodeArr[2])) {//ErrorMsg
            result.msg = readData.toString();
        } else if (nodeName.equals(nodeArr[3])) {//VerificationCode
            result.verificationCode = readData.toString();
        }
    }
}
