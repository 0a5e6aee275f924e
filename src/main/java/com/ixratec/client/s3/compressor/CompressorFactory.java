/*
 * Maps a MIME string to a Compressor and returns a new instance on every call. The gzip and xz
 * entries build the public GZCompressor and XZCompressor. The zip entry builds a private class
 * that copies bytes unchanged in both directions, and its attributes carry
 * application/octet-stream.
 */
package com.ixratec.client.s3.compressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressorFactory {

    /**
     * temporary compressor emulation;
     *
     * @return Compressor instance
     */
    public static Compressor createZipCompressor() {
        return new Mockup();
    }

    public static Compressor createGZipCompressor() {
        return new GZCompressor();
    }

    public static Compressor createXzCompressor() {
        return new XZCompressor();
    }

    /**
     * Compressor factory
     *
     * @param mime compressor mime type
     * @return Compressor instance or null when given mime type was not recognized
     */
    public static Compressor createCompressor(final String mime) {
        // Stays null when mime matches none of the three constants, including a null mime, because
        // each equals is called on the constant.
        Compressor compressor = null;
        if (Compressor.ZIP_MIME.equals(mime)) {
            compressor = createZipCompressor();
        } else if (Compressor.GZIP_MIME.equals(mime)) {
            compressor = createGZipCompressor();
        } else if (Compressor.XZ_MIME.equals(mime)) {
            compressor = createXzCompressor();
        }
        return compressor;
    }

    private static class Mockup implements Compressor {
        private CompressorAttributes attributes;

        private Mockup() {
            this.attributes = new CompressorAttributes();
            this.attributes.setMime("application/octet-stream");
            this.attributes.setName("MockupCompressor");
        }

        @Override
        public void compress(final File inputFile, final File outputFile) throws IOException {
            copyFile(inputFile, outputFile);
        }

        @Override
        public void decompress(final File inputFile, final File outputFile) throws IOException {
            copyFile(inputFile, outputFile);
        }

        @Override
        public CompressorAttributes getAttributes() {
            return this.attributes;
        }

        /**
         * Opening dst truncates an existing file; both streams are closed in finally whichever
         * step throws.
         */
        private void copyFile(final File src, final File dst) throws IOException {
            FileInputStream fin = null;
            FileOutputStream fout = null;
            try {
                fin = new FileInputStream(src);
                fout = new FileOutputStream(dst);
                CompressorUtils.copy(fin, fout);
            } finally {
                CompressorUtils.closeQuietly(fin);
                CompressorUtils.closeQuietly(fout);
            }
        }
    }

}
