package com.ixratec.client.api;

/**
 * Base of the payloads that carry the service's hash id of what they describe.
 */
public class HashIdPojo {
    /**
     * Inherited by UserPojo and PrepareStudyUploadResponse; null until set.
     */
    private String hashId;

    public String getHashId() {
        return hashId;
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }
}
