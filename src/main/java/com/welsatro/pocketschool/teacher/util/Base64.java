package com.welsatro.pocketschool.teacher.util;

/**
 * Base64 of the server's replies, handed on to java.util.Base64.
 */
public class Base64 {

	public static byte[] decode(String str) {
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
