/*
 * Carries the fields of one ADD_ATTACHMENT call for BeeServiceAPI. Its getters become the JSON
 * body, except beeCredentials and method: call strips those and uses them for the headers and the
 * URL path instead.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;
import com.torvebex.attachments.AttachmentItem;

/**
 * Records an attachment uploaded to a bucket for a study; error is set when the file was missing.
 */
public class AddAttachmentRequest implements BeeRequest {
    /**
     * Never sent in the body. BeeServiceAPI.call uses it only for the key and signature headers,
     * and a null value sends the request without them.
     */
    private BeeCredentials beeCredentials;
    private AttachmentItem attachmentItem;
    private String bucket;
    private String studyHashId;
    /**
     * Left null when there is nothing to report; Jackson still writes null fields as JSON null by
     * default.
     */
    private String error;

    @Override
    public BeeCredentials getBeeCredentials() {
        return this.beeCredentials;
    }

    @Override
    public void setBeeCredentials(BeeCredentials beeCredentials) {
        this.beeCredentials = beeCredentials;
    }

    @Override
    public Method getMethod() {
        // Fixed per class, so every instance goes to the same path.
        return Method.ADD_ATTACHMENT;
    }

    public AttachmentItem getAttachmentItem() {
        return attachmentItem;
    }

    public void setAttachmentItem(AttachmentItem attachmentItem) {
        this.attachmentItem = attachmentItem;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getStudyHashId() {
        return studyHashId;
    }

    public void setStudyHashId(String studyHashId) {
        this.studyHashId = studyHashId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
