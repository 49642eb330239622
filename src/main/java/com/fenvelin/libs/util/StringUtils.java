/*
 * Null-safe text helper that turns null into an empty string.
 */
package com.fenvelin.libs.util;

public class StringUtils {

	/**
	 * Returns the text itself, or an empty string for null.
	 */
	public static String nullToBlank(String text) {
		return text == null ? "" : text;
	}
}
