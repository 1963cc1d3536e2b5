package com.zaltarix.license;

import java.io.Serializable;

/**
 * Represents a license for a given product name
 */
public interface ILicense extends Serializable {
	/**
	 * License is valid
	 */
	public static final byte VALID = 1;
	/**
	 * License is expired
	 */
	public static final byte EXPIRED = -1;
	/**
	 * Unknown state, the validity can not be determined because no end time is available.
	 */
	public static final byte UNKNOWN = 0;
	
	/**
	 *  Returns the time when the license will expire. If the license holds no end time,
	 *  null will be returned.
	 *  @return the time when the license will expire or null, if not present
	 */
	public Long getEndTime();
	
	/**
	 * Returns the license id of this license.
	 * @return the license id.
	 */
	public Long getLicenseID();
	
	/**
	 * Returns the current validity state of the license
	 * @return {@link #VALID}, {@link #EXPIRED} or {@link #UNKNOWN}
	 */
	public byte getValidity();	
}
