/*
 * Signals a missing-parameters error; its IxratecError annotation is what the HTTPServerException
 * constructors read, so getCode and getMessage give the MISSED_PARAMS code and message rather than
 * any string passed in.
 */
package com.torvebex.server.exceptions;

import com.ixratec.android.exceptions.IxratecError;
import com.torvebex.exception.IxratecErrorCode;

/**
 * Exception that can be thrown during processing http request.
 *
 */
@IxratecError(errorCode = IxratecErrorCode.MISSED_PARAMS)
public class MissedParamsException extends HTTPServerException{
	private static final long serialVersionUID = -8885489587242520780L;

	public MissedParamsException() {
		super();
	}

	public MissedParamsException(String message) {
		super(message);
	}

	public MissedParamsException(String message, Throwable cause) {
		super(message, cause);
	}

	public MissedParamsException(Throwable cause) {
		super(cause);
	}
	
}
