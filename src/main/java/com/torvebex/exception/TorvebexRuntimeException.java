package com.torvebex.exception;

/**
 * This type carries no IxratecError annotation and no error code, unlike TorvebexException.
 */
public class TorvebexRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -7547140947893977299L;

	public TorvebexRuntimeException() {
		super();
	}

	public TorvebexRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TorvebexRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public TorvebexRuntimeException(Throwable throwable) {
		super(throwable);
	}

}
