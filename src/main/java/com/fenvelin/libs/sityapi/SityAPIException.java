package com.fenvelin.libs.sityapi;

/**
 * Checked exception for API failures; the message may be shown to the user.
 */
public class SityAPIException extends Exception {
	private static final long serialVersionUID = -5448500956088325658L;
	/*
	 * Exception with a message, saying what happened and could be
	 * communicated to the user.
	 */
    public SityAPIException (String message)
    {
        super(message); // Pass "message" to java.lang.Exception
    }


    /* Exception with message AND  it's cause
     *  (Exception that caused this Exception).
     *  It captures a stack trace.
     */
    public SityAPIException(String message, Throwable cause) {
        super(message, cause); // Pass the two arguments to java.lang.Exception
    }
}
