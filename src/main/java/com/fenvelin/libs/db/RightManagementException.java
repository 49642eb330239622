/*
 * Checked exception carrying an integer code and an optional message; getMessage returns that
 * message, or null when the one-argument constructor was used.
 */
package com.fenvelin.libs.db;

@SuppressWarnings("serial")
public class RightManagementException extends Exception {
	
	private int nb;
	private String message;
	
	public RightManagementException(int number){
		super();
		nb = number;
	}
	
	public RightManagementException(int number, String msg){
		super();
		nb = number;
		message = msg;
	}
		
	public int getNumber(){
		return nb;
	}
	
	@Override
	public String getMessage(){
		return message;
	}
}
