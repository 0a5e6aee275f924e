package com.ixratec.client;

import com.ixratec.android.exceptions.IxratecException;

/**
 * Error of the client side of the service, carrying one of the IxratecErrorCode numbers.
 */
public class BeeClientException extends Exception implements IxratecException {

    private static final long serialVersionUID = 3525326147795227314L;

    private final int errorCode;

    /**
     * The code is stored as given and is not checked against the known error codes.
     */
    public BeeClientException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public BeeClientException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    @Override
    public int getCode() {
        return errorCode;
    }
}
