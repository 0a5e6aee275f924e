package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Has the same fields as StudyUploadedRequest, but getMethod returns UPDATE_STUDY.
 */
public class UpdateStudyRequest extends StudyUploadedRequest {
    @Override
    public Method getMethod() {
        return Method.UPDATE_STUDY;
    }
}
