package com.ixratec.android;

import com.amazonaws.auth.AWSCredentials;
import com.ixratec.client.s3.S3ManagerLite;

public final class S3ManagerFactory {

    private S3ManagerFactory(){}

    public static S3ManagerLite create(AWSCredentials credentials){
        // The second argument is always null for every manager built here.
        return new S3ManagerLite(credentials, null);
    }
}
