package org.garsario.lib.util;

import android.content.Context;

public class MetricConverter {

	private static Context m_Context;
		
	/**
	 * Extract proper action (the text after the first ":")
	 * @param text to parse
	 * @return proper action
	 */
	public static String parseAction(String text)
	{
		String str = text;
		// Without a colon, indexOf gives -1, so the index is 0 and the whole text is returned
		// trimmed.
		int ind = str.indexOf(':') + 1;
		return str.substring(ind, str.length()).trim();
	}
	
	/**
	 * Formats distances smartly based on value (e.g. using "m" or "km").
	 * @param distance to format
	 * @return formated distance
	 */
	public static String formatDist(float distance) {
		// Values are truncated, not rounded: 999.9 gives "999m", 1534 gives "1.5km", 12345 gives
		// "12km".
		if (distance < 1000) {
			return (int)distance + "m";
		} else if (distance < 10000) {
			return formatDec(distance / 1000, 1) + "km";
		} else {
			return (int) (distance / 1000) + "km";
		}
	}

	/**
	 * Helper method for string formatting.
	 * Produces string containing small single fractional digit float
	 */
	static String formatDec(float val, int dec) {
		int factor = (int) Math.pow(10, dec);

		int front = (int) (val);
		// For 1.534 and dec 1: 15.34 becomes 15, then 15 % 10 gives 5, so the result is "1.5".
		int back = (int) Math.abs(val * (factor)) % factor;

		return front + "." + back;
	}

}
