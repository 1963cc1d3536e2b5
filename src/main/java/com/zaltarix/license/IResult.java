package com.zaltarix.license;

import com.zaltarix.license.server.IResultCodes;

/**Describes the possible results from getting a response from the server*/
public interface IResult extends IResultCodes {

	/**
	 * Returns the byte representing the result of the registration process
	 */
	public abstract byte getStatusCode();

	/**
	 * Returns the exception that was thrown in the case that isError() returns true.
	 * In the case that there was no exception but only an error message the exception
	 * will contain that message. In the case that there was neither an exception and no
	 * error message, there will be an empty exception. This method to get the occured error
	 * never returns null so no caution with null pointers is necessary.
	 * @return an exception to describe the error.
	 */
	public abstract Exception getException();

	/**
	 * Returns true if the registration ended with an error.
	 * @return true if there was an error, false in any other case.
	 */
	public abstract boolean isError();

	/**
	 * Returns the license received from the server. In the case
	 * that isError() returns true, an invalid license is returned.
	 * @return the received license.
	 */
	public abstract ILicense getLicense();

}
