/*
 * The base checked exception, whose code and message come from the IxratecError annotation on the
 * runtime class and are read once at construction. Each constructor runs the superclass first and
 * then initErrorCodes. For example, new TorvebexDeviceException("timeout") reports 107 and "Error
 * caused with Torvebex device".
 */
package com.torvebex.exception;

import com.ixratec.android.exceptions.IxratecError;
import com.ixratec.android.exceptions.IxratecException;

/**
 * Subclasses carry their own IxratecError annotation. getClass() resolves the most specific one,
 * and this class's code, 999, applies only to direct instances.
 */
@IxratecError(errorCode = IxratecErrorCode.UNEXPECTED_ERROR)
public class TorvebexException extends Exception implements IxratecException {
	private static final long serialVersionUID = -1889233690510661049L;

	private int errorCode;
	private String errorMessage;

	public TorvebexException() {
		super();
		initErrorCodes();
	}

	public TorvebexException(String detailMessage) {
		super(detailMessage);
		initErrorCodes();
	}

	public TorvebexException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		initErrorCodes();
	}

	public TorvebexException(Throwable throwable) {
		super(throwable);
		initErrorCodes();
	}

	public int getCode() {
		return errorCode;
	}

	/**
	 * Overrides Throwable's version, so the detail string passed to a constructor is not what this
	 * returns.
	 */
	public String getMessage() {
		return errorMessage;
	}

	protected void setErr(int err, String errMsg) {
		errorCode = err;
		errorMessage = errMsg;
	}

	private void initErrorCodes() {
		IxratecError errAnnotation = getClass().getAnnotation(IxratecError.class);
		// When the runtime class yields no annotation, the code stays 0 and the message stays
		// null.
		if (errAnnotation != null) {
			setErr(errAnnotation.errorCode().getErrorCode(), errAnnotation.errorCode().getErrorMessage());
		}
	}
}
