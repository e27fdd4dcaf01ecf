package com.velterix.lib.yenc;

/**
 * Signals that parts of a multipart yEnc file are missing.
 */
public class MissingPartsException extends YEncException {

	/**
	 * Creates a new <tt>MissingPartsException</tt>.
	 * @param	msg					a message describing the cause of the exception
	 */
	public MissingPartsException(String msg) {
		// Holds only a message; which parts are missing must be stated in it.
		super(msg);
	}
	
}
