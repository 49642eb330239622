/*
 * Formats the current time as text, with a new formatter on every call so no formatter is shared
 * between threads.
 */
package com.quatador.libs.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * @param withTime true to add the hours and minutes to the day
	 * @return the current date, for example "2024-05-17 14:03"
	 */
	public static String getCurrentDateString(boolean withTime) {
		return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.getDefault()).format(new Date());
	}
}
