package com.torvebex.server.exceptions;

import com.ixratec.android.exceptions.IxratecError;
import com.ixratec.android.exceptions.IxratecException;

/**
 * Intermediate class between torvebex error codes and ixratec.
 * Responsible for converting Ixratec error codes in Torvebex errors
 *
 */
public class HTTPServerException extends Exception implements IxratecException{

	private static final long serialVersionUID = 3931003490106836564L;
	
	private int code;
	private String message;
	
	public HTTPServerException(){
		super();
		initErrorCodes();
	}
	
	public HTTPServerException(String message){
		super(message);
		initErrorCodes();
	}
	
	public HTTPServerException(String message, Throwable cause){
		super(message,cause);
		initErrorCodes();
	}
	
	/**
	 * @see java.lang.Exception#Exception(Throwable)
	 */
	public HTTPServerException(Throwable cause){
		super(cause);
		initErrorCodes();
	}
	
	protected void setErr(int code, String message){
		this.code = code;
		this.message = message;
	}
	
	/**
	 * Set error codes and error message to this exception based on annotations 
	 * 
	 */
	private void initErrorCodes(){
		// Only a subclass annotated with IxratecError gets a code and message; without it code
		// stays 0 and getMessage returns null, even when a message was passed to the constructor.
		IxratecError errAnn = this.getClass().getAnnotation(IxratecError.class);
		if (errAnn != null)
			setErr(errAnn.errorCode().getErrorCode(), errAnn.errorCode().getErrorMessage());
	}

	@Override
	public int getCode() {		
		return code;
	}

	/**
	 * Returns the annotation message rather than the one passed to super, so constructor messages
	 * are not visible here.
	 */
	@Override
	public String getMessage() {		
		return message;
	}
}
