package com.torvebex.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Field copying and setting by reflection, private fields included.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * Copies every non-static field declared by clazz from src to dst.
	 */
	public static void copyValues(Object src, Object dst, Class<?> clazz) {
		// getDeclaredFields gives only clazz's own fields; inherited ones need a call per
		// superclass.
		for (Field field : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				// Needed to reach private fields.
				field.setAccessible(true);
				field.set(dst, field.get(src));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Can't copy field " + field.getName(), e);
			}
		}
	}

	/**
	 * Sets field (declared by clazz) of target to value.
	 */
	public static void setField(Object target, Class<?> clazz, Field field, Object value) throws IllegalAccessException {
		field.setAccessible(true);
		// The cast throws ClassCastException when target is not a clazz, before anything is set.
		field.set(clazz.cast(target), value);
	}
}
