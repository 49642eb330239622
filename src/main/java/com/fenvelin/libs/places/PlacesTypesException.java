/*
 * Checked exception that PlacesTypesManager throws when a place type identifier is unknown.
 */
package com.fenvelin.libs.places;

public class PlacesTypesException extends Exception {
	
	private static final long serialVersionUID = -6620867383234415888L;

	public PlacesTypesException(String message) {
		super(message);
	}

	public PlacesTypesException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
