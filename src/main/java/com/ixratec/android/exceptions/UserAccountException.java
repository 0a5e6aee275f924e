/*
 * Account-related checked exception whose USER_ACCOUNT_ERROR annotation sets the code and message
 * through S3ManagerException's constructors. Any ErrorCode argument is only stored in errorCode.
 * All constructors forward unchanged, and the no-argument one relies on the implicit super() call.
 */
package com.ixratec.android.exceptions;

import com.torvebex.exception.IxratecErrorCode;

@IxratecError(errorCode=IxratecErrorCode.USER_ACCOUNT_ERROR)
public class UserAccountException extends S3ManagerException {

	private static final long serialVersionUID = -4526962138323636917L;

	public UserAccountException(ErrorCode errorCode) {
		super(errorCode);
	}

	public UserAccountException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}

	public UserAccountException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public UserAccountException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, errorCode, cause);
	}

	public UserAccountException() {
	}

	public UserAccountException(String message) {
		super(message);
	}

	public UserAccountException(Throwable cause) {
		super(cause);
	}

	public UserAccountException(String message, Throwable cause) {
		super(message, cause);
	}
}
