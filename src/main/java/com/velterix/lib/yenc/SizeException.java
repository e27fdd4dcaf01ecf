package com.velterix.lib.yenc;

/**
 * An error indicating that the size value specified in the yEnc header segment does not match the input length.
 */
public class SizeException extends YEncException {

	/**
	 * Creates a new <tt>SizeException</tt>.
	 * @param	message				the detail message of this <tt>Throwable</tt>
	 */
	public SizeException(String message) {
		// Holds only a message; the expected and actual sizes are not kept as fields.
		super(message);
	}
	
}
