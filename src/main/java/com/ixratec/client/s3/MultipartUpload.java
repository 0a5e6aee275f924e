package com.ixratec.client.s3;

import java.io.Serializable;

/**
 * State of one multipart upload, as S3Utils saves it to resume the upload later.
 */
public class MultipartUpload implements Serializable {

    /**
     * Fixed so saved uploads still deserialize after the class is recompiled.
     */
    private static final long serialVersionUID = 2390470166437962349L;
}
