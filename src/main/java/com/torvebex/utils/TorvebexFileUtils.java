package com.torvebex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public final class TorvebexFileUtils {

	private TorvebexFileUtils() {
	}

	/**
	 * Deletes file when it exists; true when it is gone afterwards.
	 */
	public static boolean deleteIfExists(File file) {
		// Also true when the file never existed.
		return !file.exists() || file.delete();
	}

	/**
	 * Copies src to dst, replacing dst.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end; with a non-empty buffer it never returns 0 before
				// that.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				// The nested finally blocks close dst before src, and close src even when opening
				// dst fails.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
