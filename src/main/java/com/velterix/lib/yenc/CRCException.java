package com.velterix.lib.yenc;

/**
 * An exception thrown when the decoder finds data that does not match the CRC code given in the yEnc header/footer.
 */
public class CRCException extends YEncException {

	/**
	 * Creates a new <tt>CRCException</tt>.
	 * @param	message				a message describing the cause of the exception
	 */
	public CRCException(String message) {
		// Holds only a message; catch YEncException to handle all decoder errors together.
		super(message);
	}

}
