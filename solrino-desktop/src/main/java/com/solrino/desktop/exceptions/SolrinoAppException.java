/*
 * Base checked exception for application errors, holding only a message.
 */
package com.solrino.desktop.exceptions;

public class SolrinoAppException extends Exception {

	public SolrinoAppException(String message) {
		super(message);
	}
	
}
