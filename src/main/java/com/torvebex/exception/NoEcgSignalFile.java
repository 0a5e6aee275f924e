/*
 * A checked exception that reports code 129. Because it extends RecordNotFoundException, handlers
 * that catch that type also catch it, while its own annotation decides the code it reports.
 */
package com.torvebex.exception;

import com.ixratec.android.exceptions.IxratecError;

@IxratecError(errorCode = IxratecErrorCode.NO_ECG_SIGNAL_FILE)
public class NoEcgSignalFile extends RecordNotFoundException {
	private static final long serialVersionUID = -3601884968586927443L;

	public NoEcgSignalFile() {
		super();
	}

	public NoEcgSignalFile(String detailMessage) {
		super(detailMessage);
	}

	public NoEcgSignalFile(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoEcgSignalFile(Throwable throwable) {
		super(throwable);
	}

}
