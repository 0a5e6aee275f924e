package com.torvebex.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an ApiListener handler with the exact request path it answers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UriPath {
	/**
	 * Kept at run time, so the path can be read by reflection.
	 */
	String value();
}
