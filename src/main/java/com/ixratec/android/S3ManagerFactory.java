/*
 * Builds an S3ManagerLite from the given credentials. When the system property is set, it also
 * points the client at that endpoint; otherwise the client keeps its default.
 */
package com.ixratec.android;

import com.amazonaws.auth.AWSCredentials;
import com.ixratec.client.s3.S3ManagerLite;

public final class S3ManagerFactory {

    private S3ManagerFactory(){}

    /**
     * System property naming the S3 endpoint (e.g. http://127.0.0.1:PORT); unset means AWS.
     */
    public static final String ENDPOINT_PROPERTY = "bee.s3.endpoint";

    public static S3ManagerLite create(AWSCredentials credentials){
        S3ManagerLite manager = new S3ManagerLite(credentials, null);
        // The property is read on every call, so a change applies to the next manager created.
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint != null) {
            manager.getClient().setEndpoint(endpoint);
        }
        return manager;
    }
}
