package com.ixratec.client.s3;

import com.ixratec.client.s3.compressor.Compressor;

import java.io.File;
import java.util.Map;

/**
 * One file to move between the device and S3: the local file, the bucket and object name, how
 * to compress it and which headers to store with it. compressedFile is the file actually sent or
 * received; S3ManagerLite sets it.
 */
public class FileTransferRequest {

    /**
     * UPLOAD sends fileToTransfer to bucket/objectName; DOWNLOAD fetches that object to the
     * device.
     */
    public enum Direction {
        UPLOAD, DOWNLOAD
    }

    private Direction direction;
    private ProgressMonitor progress;
    private File fileToTransfer;
    /**
     * Set by S3ManagerLite. Callers fill the other fields.
     */
    private File compressedFile;
    private String bucket;
    private String objectName;
    private String contentType;
    /**
     * Stored with the object as its Content-Encoding, so it should describe what the compressor
     * produced.
     */
    private String contentEncoding;
    /**
     * Turns fileToTransfer into compressedFile and back.
     */
    private Compressor compressor;
    private Map<String, String> userMeta;

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public ProgressMonitor getProgress() {
        return progress;
    }

    public void setProgress(ProgressMonitor progress) {
        this.progress = progress;
    }

    public File getFileToTransfer() {
        return fileToTransfer;
    }

    public void setFileToTransfer(File fileToTransfer) {
        this.fileToTransfer = fileToTransfer;
    }

    public File getCompressedFile() {
        return compressedFile;
    }

    public void setCompressedFile(File compressedFile) {
        this.compressedFile = compressedFile;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public Compressor getCompressor() {
        return compressor;
    }

    public void setCompressor(Compressor compressor) {
        this.compressor = compressor;
    }

    /**
     * Extra x-amz-meta-* values to store with the object; null means none.
     */
    public Map<String, String> getUserMeta() {
        return userMeta;
    }
}
