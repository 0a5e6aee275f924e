package com.torvebex.server.exceptions;

/**
 * Exception that can be thrown during processing http request.
 *
 */
public class MissedParamsException extends HTTPServerException{
	/**
	 * Carries no IxratecError annotation here, so its code stays 0 and getMessage returns null
	 * unless an annotation is added to this class.
	 */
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
