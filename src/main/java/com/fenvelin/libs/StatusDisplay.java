/*
 * Keeps one global status text and a fix flag in static fields. update sets both together under
 * the class lock. init sets only the text and leaves the flag as it is, and readers get the values
 * without locking.
 */
package com.fenvelin.libs;

/**
 * Holds the current status text and whether a fix is available.
 */
public class StatusDisplay {

	private static String status_value;
	
	private static boolean status_fixed;	

	private StatusDisplay() {}

	public static synchronized void update(String value, boolean fixed) {
		StatusDisplay.status_value=value;
		StatusDisplay.status_fixed = fixed;
	}
	public static String getStatus() {
		return StatusDisplay.status_value;
	}
	
	public static boolean isFixed()
	{
		return status_fixed;
	}

	public static void init() {
		status_value="Fenvelin";
	}


}
