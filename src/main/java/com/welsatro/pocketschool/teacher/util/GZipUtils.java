package com.welsatro.pocketschool.teacher.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * gzip of the server's replies, handed on to java.util.zip.
 */
public class GZipUtils {

	public static byte[] decompress(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
