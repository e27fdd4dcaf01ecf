package com.velterix.lib.yenc;

/**
 * An error that signals that the parameters given to the class are invalid.
 */
public class InvalidParameterException extends YEncException {

	/**
	 * Creates an <tt>InvalidParameterException</tt>.
	 * @param	message				a message describing the exception
	 */
	public InvalidParameterException(String message) {
		// This name also exists in java.security, so import this one explicitly.
		super(message);
	}

}
