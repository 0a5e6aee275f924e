/*
 * A checked exception for device failures. A subclass with its own annotation, such as
 * DeviceNotConnectedException, reports its own code instead, and handlers catching this type still
 * receive it.
 */
package com.torvebex.exception;

import com.ixratec.android.exceptions.IxratecError;

/**
 * The annotation's code is picked up by TorvebexException's constructor, so every instance reports
 * 107.
 */
@IxratecError(errorCode = IxratecErrorCode.TORVEBEX_DEVICE_ERROR)
public class TorvebexDeviceException extends TorvebexException {
	private static final long serialVersionUID = -6034099654238535435L;

	public TorvebexDeviceException() {
		super();
	}

	public TorvebexDeviceException(String detailMessage) {
		super(detailMessage);
	}

	public TorvebexDeviceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TorvebexDeviceException(Throwable throwable) {
		super(throwable);
	}
}
