/*
 * Checked exception that keeps two codes: an ErrorCode enum value and a numeric code with a
 * message, both exposed through IxratecException. Every constructor stores the ErrorCode it was
 * given, then calls initErrorCodes. That order is needed because the fallback branch reads
 * errorCode.
 */
package com.ixratec.android.exceptions;

import com.torvebex.exception.IxratecErrorCode;

@IxratecError(errorCode=IxratecErrorCode.UNEXPECTED_ERROR)
public class S3ManagerException extends Exception implements IxratecException {

	private static final long serialVersionUID = -5930809338156334846L;
	
	/**
	 * Defaults to GENERAL. The initializer runs after super(...) and before each constructor body,
	 * so constructors without an ErrorCode argument keep GENERAL.
	 */
	protected ErrorCode errorCode = ErrorCode.GENERAL;
	private int code;
	private String message;

	public S3ManagerException() {
		initErrorCodes();
	}

	public S3ManagerException(ErrorCode errorCode) {
		this.errorCode = errorCode;
		initErrorCodes();
	}

	public S3ManagerException(ErrorCode errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
		initErrorCodes();
	}

	public S3ManagerException(String message) {
		super(message);
		initErrorCodes();
	}

	public S3ManagerException(String message, ErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
		initErrorCodes();
	}

	public S3ManagerException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
		initErrorCodes();
	}

	public S3ManagerException(String message, Throwable cause) {
		super(message, cause);
		initErrorCodes();
	}

	public S3ManagerException(Throwable cause) {
		super(cause);
		initErrorCodes();
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	protected void setErr(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	// code and message come from the class annotation when present
	private void initErrorCodes() {
		// Because getClass() is the runtime class, a subclass's own annotation wins, and this
		// class's annotation applies to direct instances. IxratecError is not declared @Inherited,
		// so an unannotated subclass gets null here and the next branch sets only code, leaving
		// message null. A null errorCode leaves code at 0.
		IxratecError errAnnotation = getClass().getAnnotation(IxratecError.class);
    	if (errAnnotation != null) { 
    		setErr(errAnnotation.errorCode().getErrorCode(), errAnnotation.errorCode().getErrorMessage());
    	} else if (getErrorCode() != null) {
	    	code = getErrorCode().getErrorCode();
    	}
	}
	
	@Override
	public String toString() {
		return super.toString() + " ErrorCode: " + errorCode;
	}

}
