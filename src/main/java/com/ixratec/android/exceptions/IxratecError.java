/*
 * Runtime-retained marker on exception types that carries an IxratecErrorCode, which
 * S3ManagerException reads through reflection at construction.
 */
package com.ixratec.android.exceptions;

import com.torvebex.exception.IxratecErrorCode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IxratecError {
    public IxratecErrorCode errorCode();
}
