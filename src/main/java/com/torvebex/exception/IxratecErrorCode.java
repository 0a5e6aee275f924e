/*
 * An enum that pairs each error constant with a numeric code and a default message.
 * TorvebexException reads these through the IxratecError annotation, and they become the values
 * returned by getCode and getMessage on the exception. Codes 100 to 129 run without gaps, and 997
 * to 999 form a separate group.
 */
package com.torvebex.exception;

public enum IxratecErrorCode {
	/**
	 * Nothing here rejects a repeated number, so a new constant needs an unused code; otherwise
	 * two errors would be indistinguishable through getErrorCode.
	 */
	USER_NOT_FOUND(100, "User not found in a system"),
	WRONG_PASSWORD(101, "Wrong password"),
	CANT_LOGIN(102, "Can not log in"),
	NOT_LOGGEDIN(103, "User not logged in."),
	IOERROR(104, "IO exception caught"),
	MISSED_PARAMS(105, "Some required parameters are missed"),
	COMPRESSION(106, "Compression error caused"),
	TORVEBEX_DEVICE_ERROR(107, "Error caused with Torvebex device"),
	BT_NOT_SUPPORTED(108, "Current device does not support Bluetooth"),
	MONITORING_NOT_STARTED(109, "Start monitoring first"),
	PATIENT_NOT_FOUND(110, "Patient not found"),
	RECORD_NOT_FOUND(111, "Record not found"),
	SHOW_SIGNAL_DATA_ERROR(112, "Show signal data error"),
	DEVICE_NOT_CONNECTED(113, "Connect device first"),
	NO_INTERNET_CONNECTION(114, "Internet connection required"),
	USER_ACCOUNT_ERROR(115, "Unexpected user account error"),
	NOT_A_DOCTOR(116, "Current user is not a doctor"),
	NOT_A_PATIENT(117, "Current user is not a patient"),
	PATIENT_EXISTS(118, "Patient already exists"),
	RECORDING_ALREADY_STARTED(119, "Recording already started"),
	NOT_A_DIRECTORY(120, "This is not a directory"),
	UNABLE_TRANSFER_FILE(121, "File transfer error"),
	IXRATEC_API_ERROR(122, "Error on calling ixratec functions"),
	ACCESS_DENIED(123, "Access denied"),
	STUDY_NOT_FOUND(124, "Study not found"),
	ACCESS_KEYS_EXPIRED(125, "Access keys to service are expired"),
	UNABLE_TO_CREATE_DIR(126, "Unable to create directory"),
	EMAIL_REQUIRED(127, "Email must be specified"),
	PASSWORD_REQUIRED(128,"Password must be specified"),
	NO_ECG_SIGNAL_FILE(129, "Record doesn't have ECG signal file"),
	INTERNAL_SERVER_ERROR(997, "Internal server error caused"),
	NOT_IMPLEMENTED(998, "This feature not implemented yet"),
	/**
	 * UNEXPECTED_ERROR is the code on the TorvebexException base class, so it is what callers see
	 * for an unannotated throw of that type.
	 */
	UNEXPECTED_ERROR(999, "Caught unexpected exception");
	
	/**
	 * Assigned only in the constructor and never changed afterward, because the enum has no
	 * setters.
	 */
	private int errorCode;
	private String errorMessage;
	
	private IxratecErrorCode(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * Supplies the number that TorvebexException stores and returns from getCode, for example 113
	 * for DEVICE_NOT_CONNECTED.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * This text becomes the exception's getMessage result and replaces any detail string passed to
	 * its constructor.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
