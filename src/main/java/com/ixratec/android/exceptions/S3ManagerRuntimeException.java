/*
 * Unchecked counterpart of S3ManagerException that carries only an ErrorCode. It has no annotation
 * lookup and no numeric code, and getMessage comes unchanged from RuntimeException.
 */
package com.ixratec.android.exceptions;

public class S3ManagerRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 7847559974622903589L;
	
	/**
	 * The initializer runs after super(...) and before each constructor body, so an explicit code
	 * overwrites GENERAL. Passing null leaves errorCode null, and toString then ends with
	 * "ErrorCode: null".
	 */
	private ErrorCode errorCode = ErrorCode.GENERAL;

	public S3ManagerRuntimeException() {
	}

	public S3ManagerRuntimeException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public S3ManagerRuntimeException(ErrorCode errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public S3ManagerRuntimeException(String message) {
		super(message);
	}

	public S3ManagerRuntimeException(String message, ErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public S3ManagerRuntimeException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public S3ManagerRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public S3ManagerRuntimeException(Throwable cause) {
		super(cause);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	@Override
	public String toString() {
		return super.toString() + " ErrorCode: " + errorCode;
	}
}
