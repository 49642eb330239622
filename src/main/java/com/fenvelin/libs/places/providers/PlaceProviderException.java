/*
 * Checked exception that the place providers throw to report failures in fetching or parsing
 * places.
 */
package com.fenvelin.libs.places.providers;

public class PlaceProviderException extends Exception {

	private static final long serialVersionUID = -6620867383234415808L;

	public PlaceProviderException(String message) {
        super(message);
    }

    public PlaceProviderException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
