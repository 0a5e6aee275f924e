package com.ixratec.client.s3;

import java.io.Serializable;
import java.util.Map;

/**
 * State of one multipart upload, as S3Utils saves it to resume the upload later: its id, where it
 * goes, and the ETag of every part already sent, by part number.
 */
public class MultipartUpload implements Serializable {

    private static final long serialVersionUID = 2390470166437962349L;

    private final String uploadId;
    private final String bucket;
    private final String key;
    private final Map<Integer, String> partETags;

    public MultipartUpload(String uploadId, String bucket, String key, Map<Integer, String> partETags) {
        this.uploadId = uploadId;
        this.bucket = bucket;
        this.key = key;
        this.partETags = partETags;
    }

    public String getUploadId() {
        return uploadId;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    public Map<Integer, String> getPartETags() {
        return partETags;
    }
}
