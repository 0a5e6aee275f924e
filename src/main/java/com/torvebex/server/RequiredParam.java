package com.torvebex.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the request parameters an ApiListener handler cannot run without.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiredParam {
	/**
	 * Kept at run time, so handlers can be read by reflection.
	 */
	String[] value();
}
