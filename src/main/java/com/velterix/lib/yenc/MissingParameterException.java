package com.velterix.lib.yenc;

/**
 * An error signalling that a required parameter is missing from a header line.
 */
public class MissingParameterException extends YEncException {

	/**
	 * Kept alongside the message so handlers can read them without parsing text.
	 */
	private String param, header;

	/**
	 * Creates a new <tt>MissingParameterException</tt>.
	 * @param	param				the name of the missing parameter
	 * @param	header				the header segment containing the parameter
	 * @param	message				a message describing the error
	 */
	public MissingParameterException(String param, String header, String message) {
		// The message given here is stored as is; the getters still return param and header.
		super (message);

		this.param = param;
		this.header = header;
	}

	/**
	 * Creates a new <tt>MissingParameterException</tt>.
	 * @param	param						the name of the missing parameter
	 * @param	header						the header segment containing the parameter
	 */
	public MissingParameterException(String param, String header) {
		// Example: param "size" and header "ybegin" give "size not specified in ybegin".
		this(param, header, param + " not specified in " + header);
	}

	/**
	 * Gets the name of the missing parameter.
	 * 
	 * @return	the name of the missing parameter
	 */
	public String getParameterName() {
		return param;
	}
	
	/**
	 * Gets the name of the header segment that contains the missing parameter.
	 * 
	 * @return	the header segment name
	 */
	public String getHeaderName() {
		return header;
	}

}
