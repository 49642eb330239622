/*
 * Exception carrying a numeric code and optional text; getMessage returns that text, which stays
 * null when only the number is given.
 */
package com.fenvelin.libs.db;

public class GeoException extends Exception {

	private int nb;
	
	private String message;
	
	public GeoException(int number) {
		super();
		this.nb = number;
	}
	
	public GeoException(int number, String msg) {
		super();
		this.nb = number;
		this.message = msg;
	}
	
	public int getNumber() {
		return nb;
	}
	
	public String getMessage() {
		return message;
	}
	
}
