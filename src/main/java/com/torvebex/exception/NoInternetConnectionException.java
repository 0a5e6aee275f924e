package com.torvebex.exception;

import com.ixratec.android.exceptions.IxratecError;

/**
 * Thrown when a job needs the internet and no network is connected.
 */
@IxratecError(errorCode = IxratecErrorCode.NO_INTERNET_CONNECTION)
public class NoInternetConnectionException extends TorvebexException {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after class changes.
	 */
	private static final long serialVersionUID = 4378931651098760853L;

	/**
	 * Only a message is taken; there is no cause.
	 */
	public NoInternetConnectionException(String detailMessage) {
		super(detailMessage);
	}

}
