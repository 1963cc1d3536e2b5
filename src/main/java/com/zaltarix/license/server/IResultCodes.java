package com.zaltarix.license.server;

/**
 * Status codes of a registration result. Codes above 0 mean success; 0 and below are errors,
 * 0 being the server's refusal.
 */
public interface IResultCodes {

	/**Refused by the license server*/
	public static final byte ERROR_REFUSED = 0;

	/**I/O or other failure while talking to the server*/
	public static final byte ERROR_IO = -1;

	/**Positive server answer whose signature does not verify*/
	public static final byte ERROR_SIGNATURE = -3;

	/**No network connection, or the request could not be sent*/
	public static final byte ERROR_NETWORK = -5;

	/**The license key can't be read*/
	public static final byte ERROR_KEY = -7;
}
