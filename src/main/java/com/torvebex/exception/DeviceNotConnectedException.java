package com.torvebex.exception;

import com.ixratec.android.exceptions.IxratecError;

/**
 * Reports code 113 instead of 107, though it is still caught as an TorvebexDeviceException because
 * it is a subclass.
 */
@IxratecError(errorCode = IxratecErrorCode.DEVICE_NOT_CONNECTED)
public class DeviceNotConnectedException extends TorvebexDeviceException {
	private static final long serialVersionUID = 6447587870068657576L;

	public DeviceNotConnectedException() {
		super();
	}

	public DeviceNotConnectedException(String detailMessage) {
		super(detailMessage);
	}

	public DeviceNotConnectedException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DeviceNotConnectedException(Throwable throwable) {
		super(throwable);
	}

}
