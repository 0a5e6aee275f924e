package com.torvebex.nativehelper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations for fields to parse
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CStructItem {
    /**
     * Type of second level element
     * eg CHAR, UCHAR, INT16
     * @return type
     */
    CStructParser.Type type();

    /**
     * Position of item
     * @return position
     */
    int position();

    /**
     * Whether the parser ignores this field
     * @return true to skip the field
     */
    boolean skip() default false;

    /**
     * How many chars to read. Used only for STRING type
     * @return number of chars
     */
    int stringLength() default 0;
}
