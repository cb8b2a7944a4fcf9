package com.miterio.utils;

import java.nio.charset.StandardCharsets;

/**
 * Upper-case hex text of byte arrays and back.
 */
public class HexUtils {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String encode(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}

	public static String byteArr2HexStr(byte[] data) {
		return encode(data);
	}

	/**
	 * Two hex digits (either case) per byte; an odd length or another character throws
	 * IllegalArgumentException.
	 */
	public static byte[] hexStrToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}

	/**
	 * The bytes as UTF-8 text.
	 */
	public static String bytesToString(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}
}
