package com.torvebex.server.model;

/**
 * Error body sent to the web page as JSON: the IxratecErrorCode number, its text and, for the
 * stack-trace variant, the trace.
 */
public class ErrorMessage {

	/**
	 * From IxratecException.getCode or an IxratecErrorCode, for example 999 for unexpected errors.
	 */
	private int errorCode;
	private String errorMessage;
	/**
	 * Filled by getErrorMessageWithStackTrace; getErrorMessage leaves it null.
	 */
	private String stackTrace;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
