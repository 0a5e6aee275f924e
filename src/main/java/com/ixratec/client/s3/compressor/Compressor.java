/*
 * Declares the contract for file-to-file compressors: each one writes compressed or restored bytes
 * from one file into another, and reports its MIME type and name.
 */
package com.ixratec.client.s3.compressor;

import java.io.File;
import java.io.IOException;

public interface Compressor {
    static final String GZIP_MIME = "application/x-gzip";

    static final String XZ_MIME = "application/x-xz-compressed";

    static final String ZIP_MIME = "application/x-zip-compressed";

    void compress(File inputFile, File outputFile) throws IOException;
    void decompress(File inputFile, File outputFile) throws IOException;
    CompressorAttributes getAttributes();
}
