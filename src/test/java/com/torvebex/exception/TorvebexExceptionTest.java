package com.torvebex.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixratec.android.exceptions.ErrorCode;
import com.ixratec.android.exceptions.PatientNotFoundException;
import com.ixratec.android.exceptions.S3ManagerException;

import org.junit.Test;

/**
 * The code and message an exception reports come from the annotation of its own runtime class.
 */
public class TorvebexExceptionTest {

	private static class Unannotated extends TorvebexException {
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void codesComeFromTheRuntimeClassAnnotation() {
		Throwable cause = new RuntimeException();
		RecordNotFoundException notFound = new RecordNotFoundException("rec 1 missing", cause);
		assertEquals(111, notFound.getCode());
		assertEquals("Record not found", notFound.getMessage());
		assertSame(cause, notFound.getCause());

		assertEquals(114, new NoInternetConnectionException("offline").getCode());
		assertEquals(IxratecErrorCode.NO_INTERNET_CONNECTION.getErrorMessage(),
				new NoInternetConnectionException("offline").getMessage());

		// caught as RecordNotFoundException, yet reports its own code
		RecordNotFoundException noSignal = new NoEcgSignalFile();
		assertEquals(129, noSignal.getCode());

		assertEquals(999, new TorvebexException("x").getCode());
		assertEquals(0, new Unannotated().getCode());
		assertNull(new Unannotated().getMessage());
	}

	@Test
	public void s3ExceptionsPreferTheAnnotationOverTheErrorCode() {
		assertEquals(999, new S3ManagerException(ErrorCode.ERROR_HASHSUM_CALCULATION).getCode());
		assertEquals(ErrorCode.ERROR_HASHSUM_CALCULATION,
				new S3ManagerException(ErrorCode.ERROR_HASHSUM_CALCULATION).getErrorCode());
		assertEquals(IxratecErrorCode.PATIENT_NOT_FOUND.getErrorCode(), new PatientNotFoundException().getCode());
	}
}
