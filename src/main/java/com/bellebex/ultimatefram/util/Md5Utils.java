/*
 * Hashes a byte array with MD5 and returns the 16-byte digest as 32 lowercase hex characters; any
 * failure yields an empty string.
 */
package com.bellebex.ultimatefram.util;

import java.security.MessageDigest;

public class Md5Utils {
	public static String toMd5Hex(byte[] bytes) {
		char hexDigits[] = {
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f'
		};
		StringBuilder builder = new StringBuilder();
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(bytes);
			byte[] md = mdInst.digest();
			// 把摘要转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (byte byte0 : md) {
				// The high nibble comes first, then the low one; for example, byte 0x3c gives
				// "3c".
				str[k++] = hexDigits[byte0 >>> 4 & 0x0f];
				str[k++] = hexDigits[byte0 & 0x0f];
			}
			builder.append(str);
		} catch (Exception e) {
		}
		return builder.toString();
	}
}
