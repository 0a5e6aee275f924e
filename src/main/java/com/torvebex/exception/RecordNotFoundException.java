/*
 * Carries no state of its own: each constructor passes its message and cause unchanged to
 * TorvebexException, and the annotation ties the class to the RECORD_NOT_FOUND error code.
 */
package com.torvebex.exception;

import com.ixratec.android.exceptions.IxratecError;

/**
 * Thrown when a record (or its files) cannot be found.
 */
@IxratecError(errorCode = IxratecErrorCode.RECORD_NOT_FOUND)
public class RecordNotFoundException extends TorvebexException {
	private static final long serialVersionUID = -2749466208131472119L;

	public RecordNotFoundException() {
		super();
	}

	public RecordNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public RecordNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RecordNotFoundException(Throwable throwable) {
		super(throwable);
	}

}
