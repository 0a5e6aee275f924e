/*
 * Compresses and decompresses single files in .xz format with the org.tukaani.xz streams, copying
 * through an 8192-byte buffer. Any IOException is logged through AppLogger and rethrown unchanged,
 * and every stream is closed in finally on both paths.
 */
package com.ixratec.client.s3.compressor;

import com.torvebex.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZInputStream;
import org.tukaani.xz.XZOutputStream;

/**
 * Compressor implementation based on the org.tukaani.xz library
 */
public class XZCompressor implements Compressor {

    /**
     * Preset level passed to LZMA2Options; the library accepts presets 0 to 9, where higher levels
     * spend more time and memory to give smaller output.
     */
    public static final int COMPRESSION_QUALITY = 3;

    private CompressorAttributes attributes;

    public XZCompressor() {
        this.attributes = new CompressorAttributes();
        this.attributes.setMime(XZ_MIME);
        this.attributes.setName("XZ");
    }

    @Override
    public void compress(final File inputFile, final File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        XZOutputStream xzout = null;
        byte[] buf;
        int size;
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);
            LZMA2Options options = new LZMA2Options();
            options.setPreset(COMPRESSION_QUALITY);
            xzout = new XZOutputStream(out, options);
            buf = new byte[8192];

            while ((size = in.read(buf)) != -1) {
                xzout.write(buf, 0, size);
            }

            // finish writes the xz index and stream footer; without it the output would not be a
            // complete .xz file.
            xzout.finish();
        } catch (IOException e) {
            AppLogger.e("Error on XZ compressing");
            throw e;
        } finally {
            CompressorUtils.closeQuietly(xzout);
            CompressorUtils.closeQuietly(in);
            CompressorUtils.closeQuietly(out);
        }
    }

    @Override
    public void decompress(final File inputFile, final File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        XZInputStream xzin = null;
        int size;
        byte[] buf;
        try {
            in = new FileInputStream(inputFile);
            // Unlike the gzip variant, the output file is opened before the xz header is checked,
            // so bad input still creates or truncates outputFile.
            out = new FileOutputStream(outputFile);
            xzin = new XZInputStream(in);
            buf = new byte[8192];

            // Loops until XZInputStream returns -1 at the end of the stream, writing each chunk of
            // decoded bytes as it arrives.
            while ((size = xzin.read(buf)) != -1) {
                out.write(buf, 0, size);
            }
        } catch (IOException e) {
            AppLogger.e("Error on XZ decompressing");
            throw e;
        } finally {
            CompressorUtils.closeQuietly(xzin);
            CompressorUtils.closeQuietly(in);
            CompressorUtils.closeQuietly(out);
        }

    }

    @Override
    public CompressorAttributes getAttributes() {
        return this.attributes;
    }

}
