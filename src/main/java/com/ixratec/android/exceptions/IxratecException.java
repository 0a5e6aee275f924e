/*
 * Contract for exceptions that expose a numeric code and a message.
 */
package com.ixratec.android.exceptions;

public interface IxratecException {

    public int getCode();
    public String getMessage();
}
