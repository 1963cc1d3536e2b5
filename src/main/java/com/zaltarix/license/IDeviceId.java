package com.zaltarix.license;

/**
 * Represents a device id
 */
public interface IDeviceId {

	/**MAC address*/
	public static final byte TYPE_MAC=2;

	/**IMEI*/
	public static final byte TYPE_IMEI=1;
	
	/**
	 * The id type is the first byte of every request, so these values must keep their numbers.
	 */
	public static final byte TYPE_TS = 3;

	/**Serial number*/
	public static final byte TYPE_SERIAL = 4;
	
	/**Unknown or arbitrary id*/
	public static final byte TYPE_ID=5;
	
	/**
	 * Returns the device id type as a byte
	 * @return the device id type
	 */
	public byte getIdType();

	/**
	 * Returns the device id as a String
	 * @return the device id string
	 */
	public String getDeviceId();

}
