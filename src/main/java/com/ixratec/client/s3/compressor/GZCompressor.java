/*
 * Compresses and decompresses single files in gzip format using the JDK's GZIPOutputStream and
 * GZIPInputStream, streaming the bytes through CompressorUtils.copy. Each call opens its own
 * streams and closes them in finally. The instance holds only its fixed attributes, so one
 * instance can be used for many calls.
 */
package com.ixratec.client.s3.compressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZCompressor implements Compressor {

    private CompressorAttributes attributes;

    public GZCompressor() {
        this.attributes = new CompressorAttributes();
        this.attributes.setMime(Compressor.GZIP_MIME);
        this.attributes.setName("GZIP");
    }

    @Override
    public void compress(final File inputFile, final File outputFile) throws IOException {
        GZIPOutputStream gout = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(inputFile);
            gout = new GZIPOutputStream(new FileOutputStream(outputFile));
            CompressorUtils.copy(fin, gout);
            // finish writes the remaining deflated data and the gzip trailer before the stream is
            // closed in finally.
            gout.finish();
        } finally {
            CompressorUtils.closeQuietly(gout);
            CompressorUtils.closeQuietly(fin);
        }
    }

    @Override
    public void decompress(final File inputFile, final File outputFile) throws IOException {
        GZIPInputStream gin = null;
        FileInputStream fin = null;
        FileOutputStream fout = null;
        try {
            // If the input lacks a valid gzip header this constructor throws; fin is still closed.
            fin = new FileInputStream(inputFile);
            gin = new GZIPInputStream(fin);
            // The output file is opened only after the gzip header has been read, so input that is
            // not gzip leaves outputFile untouched.
            fout = new FileOutputStream(outputFile);
            CompressorUtils.copy(gin, fout);

        } finally {
            CompressorUtils.closeQuietly(gin);
            CompressorUtils.closeQuietly(fin);
            CompressorUtils.closeQuietly(fout);
        }
    }

    @Override
    public CompressorAttributes getAttributes() {
        return this.attributes;
    }

}
