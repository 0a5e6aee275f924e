package com.torvebex.exception;

import com.ixratec.android.exceptions.IxratecError;

/**
 * Reports code 108. It extends TorvebexException directly, so handlers for TorvebexDeviceException do
 * not catch it.
 */
@IxratecError(errorCode = IxratecErrorCode.BT_NOT_SUPPORTED)
public class BlueToothNotSupportedException extends TorvebexException {
	private static final long serialVersionUID = 5924371020016513619L;

	public BlueToothNotSupportedException() {
		super();
	}

	public BlueToothNotSupportedException(String detailMessage) {
		super(detailMessage);
	}

	public BlueToothNotSupportedException(String detailMessage,	Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BlueToothNotSupportedException(Throwable throwable) {
		super(throwable);
	}

}
