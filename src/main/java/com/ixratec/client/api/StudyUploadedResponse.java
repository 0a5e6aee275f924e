package com.ixratec.client.api;

/**
 * A HashIdPojo typed as a response, declaring nothing further.
 */
public class StudyUploadedResponse extends HashIdPojo implements BeeResponse {
}
