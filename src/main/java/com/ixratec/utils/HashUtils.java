package com.ixratec.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.ixratec.android.exceptions.ErrorCode;
import com.ixratec.android.exceptions.S3ManagerException;

/**
 * SHA-1 as 40 upper-case hex characters, and hex conversions.
 */
public final class HashUtils {
	private static final String HEXES = "0123456789ABCDEF";

	private HashUtils() {
	}

	public static String getByteSha1(byte[] bytes) throws S3ManagerException {
		try {
			// A fresh digest per call, so concurrent callers share no state. SHA-1 is present on
			// every Java platform, so the catch is not expected to run.
			return getHex(MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new S3ManagerException(ErrorCode.ERROR_HASHSUM_CALCULATION, e);
		}
	}

	/**
	 * SHA-1 of the string's bytes in the default charset.
	 */
	public static String getStringSha1(String string) throws S3ManagerException {
		return getByteSha1(string.getBytes());
	}

	/**
	 * Upper-case hex, two characters per byte.
	 */
	public static String getHex(byte[] raw) {
		StringBuilder hex = new StringBuilder(2 * raw.length);
		for (byte b : raw) {
			// High nibble first: byte 0x3A gives "3A". The masks stop negative bytes from
			// sign-extending, so (byte) 0xF0 gives "F0".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt(b & 0x0F));
		}
		return hex.toString();
	}

	/**
	 * Bytes of a hex string (either case), two characters per byte.
	 */
	public static byte[] hexStringToByteArray(String s) {
		// Expects an even count of hex digits. With an odd length, the last pair's second
		// character lies past the end.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
