/*
 * Each reader ORs masked bytes, lowest first, so {0x34, 0x12} reads as 0x1234. readFourByteValue
 * returns a negative int when the top byte is 0x80 or more.
 */
package com.torvebex.utils;

/**
 * Reads unsigned little-endian values from byte arrays.
 */
public final class ByteUtils {

	private ByteUtils() {
	}

	public static int readByte(byte[] buf, int pos) {
		return buf[pos] & 0xFF;
	}

	public static int readTwoByteValue(byte[] buf, int pos) {
		return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8);
	}

	public static int readFourByteValue(byte[] buf, int pos) {
		return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8)
				| ((buf[pos + 2] & 0xFF) << 16) | ((buf[pos + 3] & 0xFF) << 24);
	}
}
