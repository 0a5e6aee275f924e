package com.ixratec.client.s3.compressor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copy and quiet close for the compressors.
 */
final class CompressorUtils {

    private CompressorUtils() {
    }

    /**
     * Copies in to out until the end of in.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed; the caller owns both.
        byte[] buf = new byte[8192];
        int n;
        // -1 marks end of stream. Any other count, even a short one, is written as is.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Closes c when not null and ignores the IOException.
     */
    static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
