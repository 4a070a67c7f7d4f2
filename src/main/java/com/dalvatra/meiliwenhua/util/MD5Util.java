/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes each of the 16 digest bytes as two hex
 * digits, high nibble first. A missing algorithm or charset is rethrown as IllegalStateException.
 */
package com.dalvatra.meiliwenhua.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/** Lowercase hex MD5 (32 characters) of the UTF-8 bytes of s. */
	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// The mask strips sign extension: byte 0xA3 is -93, -93 >> 4 is -6, and -6 & 0xf
				// is 10, giving 'a'.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
