package com.ixratec.client.api;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;

/**
 * The new study id (hashId), the bucket to upload to, and temporary S3 keys for it.
 */
public class PrepareStudyUploadResponse extends HashIdPojo implements BeeResponse {
    private String bucket;
    /**
     * The keys have setters but no getters; they leave this object only through getAwsCredentials.
     */
    private String awsAccessKey;
    private String awsSecretKey;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setAwsAccessKey(String awsAccessKey) {
        this.awsAccessKey = awsAccessKey;
    }

    public void setAwsSecretKey(String awsSecretKey) {
        this.awsSecretKey = awsSecretKey;
    }

    /**
     * Builds a new object on each call; BasicAWSCredentials throws IllegalArgumentException if
     * either key is still null.
     */
    public AWSCredentials getAwsCredentials() {
        return new BasicAWSCredentials(awsAccessKey, awsSecretKey);
    }
}
