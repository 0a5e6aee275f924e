package com.ixratec.client.s3;

/**
 * A file could not be moved to or from S3.
 */
public class S3ManagerException extends Exception {

    /**
     * Fixed id so serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = 7004615322930417528L;

    public S3ManagerException(String message) {
        super(message);
    }

    public S3ManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
