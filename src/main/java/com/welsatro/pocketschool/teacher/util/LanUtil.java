/*
 * Wraps URLEncoder and URLDecoder so that callers get an empty string, not an exception, when the
 * named charset is not supported.
 */
package com.welsatro.pocketschool.teacher.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class LanUtil {
	
	public static String encodeChineseStrInUrl(String str,String format)
	{
		String result="";
		try {
			result = URLEncoder.encode(str, format);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String decodeChineseStrInUrl(String str,String format)
	{
		String result="";
		try {
			result = URLDecoder.decode(str, format);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String KeyNameToUTF(String keyname)
	{
		String keyname_temp = "";
		try {
			keyname_temp = URLEncoder.encode(keyname, "UTF-8");
			// URLEncoder turns spaces into "+", and a literal plus in the input is already encoded
			// as "%2B", so only spaces change here: "a b" becomes "a+b" and then "a%20b".
			keyname_temp = keyname_temp.replaceAll("\\+","%20");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return keyname_temp;
	}
}
