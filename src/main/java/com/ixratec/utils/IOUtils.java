package com.ixratec.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * Closes c when not null and ignores the IOException.
	 */
	public static void closeQuietly(Closeable c) {
		// For finally blocks, where a close failure must not hide the first exception.
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
