/*
 * Both exception-taking methods strip reflection wrappers through unwrap before classifying, and
 * the stack-trace variant first builds the plain message, then adds the printed trace of the same
 * unwrapped throwable. No state is kept between calls, and each call returns a new ErrorMessage.
 */
package com.torvebex.server;

import com.ixratec.android.exceptions.IxratecException;
import com.torvebex.exception.IxratecErrorCode;
import com.torvebex.server.model.ErrorMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

/**
 * Turns exceptions into the ErrorMessage the API sends. An IxratecException gives its own code
 * and message; anything else gives UNEXPECTED_ERROR (999). Handlers are invoked by reflection, so
 * an InvocationTargetException is unwrapped first.
 */
public class ErrorCodes {

	public static ErrorMessage getErrorMessage(IxratecErrorCode code) {
		ErrorMessage message = new ErrorMessage();
		message.setErrorCode(code.getErrorCode());
		message.setErrorMessage(code.getErrorMessage());
		return message;
	}

	public static ErrorMessage getErrorMessage(Exception e) {
		Throwable t = unwrap(e);
		if (t instanceof IxratecException) {
			ErrorMessage message = new ErrorMessage();
			message.setErrorCode(((IxratecException) t).getCode());
			message.setErrorMessage(t.getMessage());
			return message;
		}
		// The code of UNEXPECTED_ERROR is kept, but its text is replaced by the throwable's own
		// message when that is non-null: an IllegalStateException("closed") gives the
		// UNEXPECTED_ERROR code with the text "closed".
		ErrorMessage message = getErrorMessage(IxratecErrorCode.UNEXPECTED_ERROR);
		if (t != null && t.getMessage() != null) {
			message.setErrorMessage(t.getMessage());
		}
		return message;
	}

	public static ErrorMessage getErrorMessageWithStackTrace(Exception e) {
		ErrorMessage message = getErrorMessage(e);
		Throwable t = unwrap(e);
		if (t != null) {
			StringWriter trace = new StringWriter();
			// Only the unwrapped throwable is printed, so the wrapper's own frames are left out of
			// the trace.
			t.printStackTrace(new PrintWriter(trace));
			message.setStackTrace(trace.toString());
		}
		return message;
	}

	private static Throwable unwrap(Throwable t) {
		// Loops so that nested wrappers are all peeled off; a wrapper whose target is null is
		// returned as it is, and null input returns null.
		while (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null) {
			t = ((InvocationTargetException) t).getTargetException();
		}
		return t;
	}
}
