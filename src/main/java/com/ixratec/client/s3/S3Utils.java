/*
 * Shared helpers for the S3 transfer code: MD5 digests of files as upper-case hex, quiet stream
 * closing, a private subdirectory of the system temp directory, and saving or loading a map of
 * multipart upload state as a serialized file in that directory. getFileMD5Checksum chains getMD5
 * and getHex. The two persistence methods share one fixed file path from getMultipartUploadFile.
 */
package com.ixratec.client.s3;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class S3Utils {

    /**
     * Indexed by nibble value, 0 to 15.
     */
    static final String HEXES = "0123456789ABCDEF";
    public static final String MD5 = "MD5";

    /**
     * Converts byte array to hex string
     * @param raw - byte array
     */
    public static String getHex(byte[] raw) {
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (byte b : raw) {
            // High nibble first: byte 0x3A becomes '3' then 'A', so the output is twice as long as
            // the input.
            hex.append(HEXES.charAt((b & 0xF0) >> 4))
                .append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Gets MD5 checksum
     */
    public static String getFileMD5Checksum(File file) throws IOException {
        byte[] raw = getMD5(file);
        return getHex(raw);
    }

    /**
     * Gets MD5 checksum
     */
    private static byte[] getMD5(File file) throws IOException {
        InputStream   in = null;
        byte[]        buffer = new byte[1024];
        MessageDigest complete;
        try {
            in = new FileInputStream(file);
            complete = MessageDigest.getInstance(MD5);
            // Reads 1024 bytes at a time, so a large file never sits in memory whole; read returns
            // -1 at end of stream.
            do {
                int numRead = in.read(buffer);
                // update the complete hash
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
                if (numRead == -1) break;
            } while (true);
        } catch (NoSuchAlgorithmException e) {
            // MD5 must be available on every Java platform, so this exception is wrapped as
            // unchecked rather than declared.
            throw new RuntimeException(e);
        } finally {
            closeQuietly(in);
        }
        return complete.digest();
    }

    /**
     * Closes stream and catches exception
     */
    public static void closeQuietly(Closeable c) {
        // Null is accepted so that finally blocks can close streams that were never opened.
        if (c != null) try {
            c.close();
        } catch (IOException e) {
            ;//noop
        }
    }

    /**
     * Gets path to temporary directory
     */
    public static File getTempDir() {
        // Returns null when the property is unset or the subdirectory cannot be created; callers
        // then skip compression or persistence.
        String tempDirPath = System.getProperty("java.io.tmpdir");
        File tempDir = null;
        if (tempDirPath != null) {
            tempDir = new File(tempDirPath + File.separatorChar + "IxratecTmp");
            if (!tempDir.exists()) {
                if (!tempDir.mkdir()) tempDir = null;
            }
        }
        return tempDir;
    }

    /**
     * Saves uploaded parts (multipart upload) into .bin file
     */
    public static void saveUploadedParts(Map<String, MultipartUpload> parts) {

        File outFile = getMultipartUploadFile();

        if (outFile != null) {
            ObjectOutputStream oout = null;
            try {
                // Overwrites any earlier file; failures are printed, not thrown.
                oout = new ObjectOutputStream(new FileOutputStream(outFile));
                oout.writeObject(parts);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(oout);
            }
        }
    }

    /**
     * Loads uploaded parts from .bin file (multipart upload)
     */
    public static Map<String, MultipartUpload> loadUploadedParts() {

        Map<String, MultipartUpload> map = null;

        File inFile = getMultipartUploadFile();

        if (inFile != null && inFile.exists()) {
            ObjectInputStream oin = null;
            try {
                oin = new ObjectInputStream(new FileInputStream(inFile));
                // Unchecked cast; the method returns null when no file exists or reading fails.
                map = (Map<String, MultipartUpload>) oin.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(oin);
            }
        }

        return map;
    }

    private static File getMultipartUploadFile() {
        File mpuFile = null;
        File tempDir = getTempDir();
        if (tempDir != null) {
            mpuFile = new File(tempDir.getAbsolutePath() + File.separatorChar + "multipart_upload.bin");
        }

        return mpuFile;
    }
}
