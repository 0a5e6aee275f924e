/*
 * Exception for a missing patient that adds nothing to UserAccountException except its own
 * annotation. S3ManagerException reads the annotation from the runtime class, so
 * PATIENT_NOT_FOUND, not the inherited USER_ACCOUNT_ERROR, sets the code and message. Each
 * constructor forwards unchanged to the matching superclass constructor.
 */
package com.ixratec.android.exceptions;

import com.torvebex.exception.IxratecErrorCode;

@IxratecError(errorCode=IxratecErrorCode.PATIENT_NOT_FOUND)
public class PatientNotFoundException extends UserAccountException {


	private static final long serialVersionUID = 566176036784522479L;

	public PatientNotFoundException(ErrorCode errorCode) {
		super(errorCode);
	}

	public PatientNotFoundException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}

	public PatientNotFoundException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public PatientNotFoundException(String message, ErrorCode errorCode,
			Throwable cause) {
		super(message, errorCode, cause);
	}

	public PatientNotFoundException() {
		super();
	}

	public PatientNotFoundException(String message) {
		super(message);
	}

	public PatientNotFoundException(Throwable cause) {
		super(cause);
	}

	public PatientNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
