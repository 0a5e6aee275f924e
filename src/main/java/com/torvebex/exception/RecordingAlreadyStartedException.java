/*
 * A checked exception that reports code 119 with the message "Recording already started". It
 * extends TorvebexException directly, so handlers for TorvebexDeviceException do not catch it.
 */
package com.torvebex.exception;

import com.ixratec.android.exceptions.IxratecError;

@IxratecError(errorCode = IxratecErrorCode.RECORDING_ALREADY_STARTED)
public class RecordingAlreadyStartedException extends TorvebexException {

	private static final long serialVersionUID = 6234058673849060622L;

	public RecordingAlreadyStartedException() {
		super();
	}

	public RecordingAlreadyStartedException(String detailMessage) {
		super(detailMessage);
	}

	public RecordingAlreadyStartedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RecordingAlreadyStartedException(Throwable throwable) {
		super(throwable);
	}

}
