package com.solrino.desktop.exceptions;

/**
 * Checked exception. Catching SolrinoAppException also catches this one.
 */
public class InternetException extends SolrinoAppException {

	public InternetException(String message) {
		super(message);
	}

}
