package com.torvebex.exception;

import com.ixratec.android.exceptions.IxratecError;

/**
 * Reports code 109. This is a direct TorvebexException, not a device exception, so device-error
 * handlers do not catch it.
 */
@IxratecError(errorCode = IxratecErrorCode.MONITORING_NOT_STARTED)
public class MonitoringNotStartedException extends TorvebexException {
	private static final long serialVersionUID = 7364634508161952362L;

	public MonitoringNotStartedException() {
		super();
	}

	public MonitoringNotStartedException(String detailMessage) {
		super(detailMessage);
	}

	public MonitoringNotStartedException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MonitoringNotStartedException(Throwable throwable) {
		super(throwable);
	}

}
