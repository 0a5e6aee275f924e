package com.ixratec.utils;

/**
 * String checks.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * True for null, empty or whitespace only.
	 */
	public static boolean isBlank(String str) {
		// trim strips all characters up to U+0020, so " \t" is blank.
		return str == null || str.trim().isEmpty();
	}

	/**
	 * True when str has no lower-case letter, so an upper-case hex string with digits passes.
	 * False for null.
	 */
	public static boolean isUpperCase(String str) {
		if (str == null) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Non-letters never fail, so "" and "1A2B" both return true.
			if (Character.isLowerCase(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
