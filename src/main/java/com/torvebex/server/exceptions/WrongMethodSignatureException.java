package com.torvebex.server.exceptions;

/**
 * Exception that can be thrown during processing http request.
 *
 */
public class WrongMethodSignatureException extends HTTPServerException{
	/**
	 * Without a IxratecError annotation on this class, getCode returns 0 and getMessage returns
	 * null whatever message is given.
	 */
	private static final long serialVersionUID = 7618499082078895244L;

	public WrongMethodSignatureException() {
		super();
	}

	public WrongMethodSignatureException(String message) {
		super(message);
	}

	public WrongMethodSignatureException(String message, Throwable cause) {
		super(message, cause);
	}

	public WrongMethodSignatureException(Throwable cause) {
		super(cause);
	}
}
